/*
 * Declares a source that is also a NIO readable channel, adding a select against a SegmentList
 * that may throw EOFException and charset-based string reading.
 */
package bytes;

import java.io.EOFException;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

public interface BufferedSource extends Source, ReadableByteChannel {

    int select(SegmentList segments) throws EOFException;

    String readString(Charset charset);

}
