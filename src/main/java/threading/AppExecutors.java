package threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutors {
    /**
     * Volatile, so a write to this field is seen by every thread that reads it.
     */
    public static volatile AppExecutors instance;
    public final Object lock;
    public final ExecutorService pool;

    // Kind 1 holds a plain lock and starts a four-thread pool; any other kind wraps a kind-1 instance.
    public AppExecutors(int kind) {
        super();
        switch (kind) {
            case 1:
                lock = new Object();
                pool = Executors.newFixedThreadPool(4, new ExecutorThreadFactory());
                return;
            default:
                // Building the wrapped kind-1 instance also starts that instance's own pool,
                // which this one hands on.
                final AppExecutors wrapped = new AppExecutors(1);
                lock = wrapped;
                pool = wrapped.pool;
                return;
        }
    }
}
