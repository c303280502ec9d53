/*
 * Trims transcript text, turning null, empty or blank input into null.
 */
package com.belnevex.voice.pipeline

internal object TranscriptSanity {
  fun usable(text: String?): String? =
    text?.trim()?.takeUnless { it.isBlank() }
}
