package flags

import android.app.ActivityManager

object AppFlags {
    /** True on a device running an automated test harness, where the overlay stays hidden. */
    val isInstrumented: Boolean get() = ActivityManager.isRunningInUserTestHarness()
}
