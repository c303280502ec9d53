package tasks

import android.os.SystemClock
import app.focus.FocusedFieldTracker

/** The tracker's delayed scan (kind 6): publishes the focused field, retrying while none is found. */
class ScanTask(private val tracker: FocusedFieldTracker, private val kind: Int) : Runnable {
    override fun run() {
        tracker.scanScheduled = false
        tracker.lastScanAt = SystemClock.uptimeMillis()
        tracker.publishFocusedField()
        val delays = FocusedFieldTracker.RETRY_DELAYS_MS
        if (tracker.focusState.value == null && tracker.retryCount < delays.size) {
            tracker.scanScheduled = true
            tracker.handler.postDelayed(this, delays[tracker.retryCount++])
        }
    }
}
