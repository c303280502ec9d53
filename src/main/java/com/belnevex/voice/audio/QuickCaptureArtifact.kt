/*
 * Pairs a quick-capture session ID with its resulting WAV file.
 */
package com.belnevex.voice.audio

import java.io.File

data class QuickCaptureArtifact(
    val sessionId: String,
    val wavFile: File,
)
