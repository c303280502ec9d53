package bytes;

import java.util.concurrent.locks.ReentrantLock;

public final class CleanupThread extends Thread {

    public CleanupThread(String name) {
        super(name);
    }

    @Override
    public final void run() {
        // Loops until awaitTimeout() returns head; interrupts do not stop it.
        while (true) {
            try {
                /* remove the head of the timeout queue under the lock; if one expired, call timedOut() on it after unlocking */
                ReentrantLock reentrantLock = AsyncTimeout.lock;
                reentrantLock.lock();
                AsyncTimeout expired;
                try {
                    expired = AsyncTimeout.awaitTimeout();
                    // Getting head back ends the thread, with head reset to null under the lock.
                    if (expired == AsyncTimeout.head) {
                        AsyncTimeout.head = null;
                        return;
                    }
                } finally {
                    reentrantLock.unlock();
                }
                // Called after unlocking, so a slow timedOut() never holds AsyncTimeout.lock.
                if (expired != null) {
                    expired.timedOut();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }
}
