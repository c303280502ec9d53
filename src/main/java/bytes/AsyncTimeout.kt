package bytes

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * A timeout watched by the cleanup thread: entries wait in a list sorted by deadline, starting after
 * [head], and each one that expires gets timedOut() called on it.
 */
open class AsyncTimeout : Timeout() {
    /** The next entry in the list, and this entry's deadline in System.nanoTime() terms. */
    @JvmField var next: AsyncTimeout? = null
    @JvmField var timeoutAt: Long = 0L

    /** Called on the cleanup thread, without the lock, once the deadline has passed. */
    open fun timedOut() = Unit

    companion object {
        @JvmField val lock = ReentrantLock()
        @JvmField val condition = lock.newCondition()!!

        /** The list's sentinel; null while no cleanup thread runs. */
        @JvmField var head: AsyncTimeout? = null

        /** How long the cleanup thread waits with nothing queued before it ends. */
        private val IDLE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(60)

        /**
         * Takes the expired entry at the front of the timeout list, with [lock] held.
         * Returns null after waiting (the list may have changed), or the head itself once the list has
         * stayed empty for the idle timeout.
         */
        @JvmStatic
        @Throws(InterruptedException::class)
        fun awaitTimeout(): AsyncTimeout? {
            val head = this.head!!
            val node = head.next
            if (node == null) {
                val start = System.nanoTime()
                condition.awaitNanos(IDLE_TIMEOUT_NANOS)
                return if (head.next == null && System.nanoTime() - start >= IDLE_TIMEOUT_NANOS) head else null
            }
            val waitNanos = node.timeoutAt - System.nanoTime()
            if (waitNanos > 0) {
                condition.awaitNanos(waitNanos)
                return null
            }
            head.next = node.next
            node.next = null
            return node
        }
    }
}
