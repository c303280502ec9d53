/*
 * Provides one shared java.util.logging Logger; SocketAsyncTimeout uses it to report sockets that
 * fail to close.
 */
package bytes;

import java.util.logging.Logger;

public abstract class IoLogger {

  public static final Logger LOGGER = Logger.getLogger("okio.Okio");

}
