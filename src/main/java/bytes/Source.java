/*
 * Declares a closeable byte origin that reads a given count of bytes into a Buffer, returning a
 * long, and exposes its Timeout.
 */
package bytes;

import java.io.Closeable;

public interface Source extends Closeable, AutoCloseable {
    long readInto(long byteCount, Buffer sink);

    Timeout timeout();
}
