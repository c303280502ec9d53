/*
 * Exposes SystemClock.sleep as a function value that blocks the calling thread.
 */
package app.focus

import android.os.SystemClock

internal object SleepFunction {
    val sleepFunction: (Long) -> Unit = { SystemClock.sleep(it) }
}
