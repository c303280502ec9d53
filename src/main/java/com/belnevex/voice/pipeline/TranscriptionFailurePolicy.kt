/*
 * Maps a failed transcription to two strings by type checks: diagnosticCode gives a short code for
 * logs and userMessage a sentence for the user. SocketTimeoutException is an IOException, so in
 * both it must be tested before the IOException case.
 */
package com.belnevex.voice.pipeline

import cloud.ApiException
import java.io.IOException
import java.net.SocketTimeoutException

/** Turns a failed transcription into a short log code and a message for the user. */
internal object TranscriptionFailurePolicy {
    /**
     * For example, HTTP 429 gives "http_429" and an UnknownHostException gives
     * "network_UnknownHostException".
     */
    fun diagnosticCode(e: Throwable): String = when (e) {
        is ApiException -> "http_${e.statusCode}"
        is SocketTimeoutException -> "timeout"
        is IOException -> "network_${e.javaClass.simpleName}"
        else -> e.javaClass.simpleName
    }

    fun userMessage(e: Throwable): String = when {
        // Both 401 and 403 count as a rejected key. Any other status falls to the generic HTTP
        // message below.
        e is ApiException && (e.statusCode == 401 || e.statusCode == 403) -> "API key was rejected - check it in the app"
        e is ApiException && e.statusCode == 429 -> "Transcription service is busy - try again shortly"
        e is ApiException -> "Transcription service error (HTTP ${e.statusCode})"
        e is SocketTimeoutException -> "Transcription timed out"
        e is IOException -> "Network error - recording kept"
        e is IllegalStateException && e.message != null -> e.message!!
        else -> "Transcription failed"
    }
}
