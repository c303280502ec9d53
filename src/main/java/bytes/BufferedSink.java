/*
 * Declares a sink that is also a NIO writable channel; each write method returns the sink so calls
 * can be chained.
 */
package bytes;

import java.nio.channels.WritableByteChannel;

public interface BufferedSink extends Sink, WritableByteChannel {

    BufferedSink writeUtf8(String string);

    BufferedSink writeDecimalLong(long data);

    BufferedSink writeByteString(ByteString byteString);

    BufferedSink writeBytesRange(byte[] byteArray, int offset);

    BufferedSink writeBytes(byte[] data);
}
