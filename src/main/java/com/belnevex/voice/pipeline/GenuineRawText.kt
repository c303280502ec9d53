/*
 * Strips trailing whitespace, then a trailing run of punctuation marks, then any whitespace left
 * before it.
 */
package com.belnevex.voice.pipeline

internal object GenuineRawText {
  private const val AUTOMATIC_TERMINAL_PUNCTUATION = ".,!?;:…"

  fun fromRecognizer(text: String): String =
    text.trimEnd().trimEnd { it in AUTOMATIC_TERMINAL_PUNCTUATION }.trimEnd()
}
