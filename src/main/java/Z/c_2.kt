package Z

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import bytes.AsyncTimeout
import java.util.concurrent.TimeUnit
import ui.lowered

object c_2 {
    /** How long the cleanup thread waits with nothing queued before it ends. */
    private val IDLE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(60)

    /**
     * Takes the expired entry at the front of the timeout list, with AsyncTimeout.lock held.
     * Returns null after waiting (the list may have changed), or the head itself once the list has
     * stayed empty for the idle timeout.
     */
    @JvmStatic
    @Throws(InterruptedException::class)
    fun j(): AsyncTimeout? {
        val head = AsyncTimeout.head!!
        val node = head.next
        if (node == null) {
            val start = System.nanoTime()
            AsyncTimeout.condition.awaitNanos(IDLE_TIMEOUT_NANOS)
            return if (head.next == null && System.nanoTime() - start >= IDLE_TIMEOUT_NANOS) head else null
        }
        val waitNanos = node.timeoutAt - System.nanoTime()
        if (waitNanos > 0) {
            AsyncTimeout.condition.awaitNanos(waitNanos)
            return null
        }
        head.next = node.next
        node.next = null
        return node
    }

    /** Modifier.verticalScroll. */
    @JvmStatic
    fun Z(modifier: Modifier, state: ScrollState): Modifier = modifier.verticalScroll(state)

    /** rememberScrollState(), for lowered code that holds the composer. */
    @JvmStatic
    fun S(composer: Composer): ScrollState = lowered(composer) { rememberScrollState() }
}
