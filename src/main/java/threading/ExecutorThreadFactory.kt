package threading

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Names the pool's threads and keeps them from holding the process open. */
class ExecutorThreadFactory : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable): Thread =
        Thread(runnable, "app-executor-${count.incrementAndGet()}").apply { isDaemon = true }
}
