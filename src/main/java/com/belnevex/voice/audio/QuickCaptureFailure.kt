/*
 * Holds a quick-capture failure message with an optional session ID.
 */
package com.belnevex.voice.audio

data class QuickCaptureFailure(
    val sessionId: String?,
    val message: String,
)
