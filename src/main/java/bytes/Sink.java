/*
 * Declares a closeable, flushable byte destination that takes a given count of bytes from a Buffer
 * and exposes its Timeout.
 */
package bytes;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

public interface Sink extends Closeable, Flushable, AutoCloseable {
    void writeFrom(long byteCount, Buffer source);

    @Override
    void flush() throws IOException;

    Timeout timeout();

    @Override
    void close();
}
