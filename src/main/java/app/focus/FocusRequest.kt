package app.focus

import android.os.SystemClock

/** A bounded node search: active for at most [maxNodes] checks and [timeoutMs] milliseconds. */
class FocusRequest(private val maxNodes: Int, timeoutMs: Long) {
    private val deadline = SystemClock.uptimeMillis() + timeoutMs
    private var checks = 0

    fun isActive(): Boolean = ++checks <= maxNodes && SystemClock.uptimeMillis() <= deadline
}
