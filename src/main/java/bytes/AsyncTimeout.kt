package bytes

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
    }
}
