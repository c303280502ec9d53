/*
 * Exposes SystemClock.uptimeMillis as a function value; this clock pauses during deep sleep.
 */
package app.focus

import android.os.SystemClock

internal object UptimeFunction {
    val uptimeFunction: () -> Long = { SystemClock.uptimeMillis() }
}
