package com.belnevex.voice.pipeline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Calls [onStall] once when [timeoutMs] pass without a heartbeat. It starts armed; finish() disarms
 * it for good.
 */
internal class TranscriptionLivenessWatchdog(
    private val scope: CoroutineScope,
    private val timeoutMs: Long,
    private val onStall: () -> Unit,
) {
    private var timer: Job? = null
    private var finished = false

    init {
        heartbeat()
    }

    @Synchronized
    fun heartbeat() {
        if (finished) return
        timer?.cancel()
        timer = scope.launch {
            delay(timeoutMs)
            if (stall()) onStall()
        }
    }

    @Synchronized
    fun finish() {
        finished = true
        timer?.cancel()
    }

    /** True for the one timer that fires before finish(). */
    @Synchronized
    private fun stall(): Boolean {
        if (finished) return false
        finished = true
        return true
    }
}
