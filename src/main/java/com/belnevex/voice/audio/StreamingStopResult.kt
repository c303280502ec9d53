/*
 * Outcomes of stopping a stream: a PCM file with a byte count, a recoverable file with a reason,
 * empty, or idle.
 */
package com.belnevex.voice.audio

import java.io.File

internal sealed interface StreamingStopResult {
    data class Stopped(val pcmFile: File, val bytesWritten: Long) : StreamingStopResult
    data class Recoverable(val pcmFile: File, val bytesWritten: Long, val reason: String) : StreamingStopResult
    data class Empty(val pcmFile: File?) : StreamingStopResult
    data object Idle : StreamingStopResult
}
