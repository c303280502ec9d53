/*
 * Ties an AsyncTimeout to one socket: when the timeout fires, timedOut() closes the socket, so
 * socket calls still blocked on it fail. newTimeoutException builds a SocketTimeoutException with
 * the message "timeout" and keeps a non-null IOException as its cause.
 */
package bytes;

import app.PrefsProvider;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.logging.Level;

public final class SocketAsyncTimeout extends AsyncTimeout {

    public final Socket socket;

    public SocketAsyncTimeout(Socket socket) {
        this.socket = socket;
    }

    public final IOException newTimeoutException(IOException iOException) {
        SocketTimeoutException socketTimeoutException = new SocketTimeoutException("timeout");
        if (iOException != null) {
            socketTimeoutException.initCause(iOException);
        }
        return socketTimeoutException;
    }

    @Override
    public final void timedOut() {
        Socket socket = this.socket;
        try {
            socket.close();
            return;
        } catch (Exception exc) {
            // A failed close is logged at WARNING together with the socket rather than rethrown,
            // because timedOut() runs on CleanupThread, whose loop should keep going.
            IoLogger.LOGGER.log(Level.WARNING, "Failed to close timed out socket " + socket, exc);
        } catch (AssertionError e) {
            // Only assertion errors that PrefsProvider.isIgnorableAssertion accepts are logged;
            // any other AssertionError propagates to the caller.
            if (!PrefsProvider.isIgnorableAssertion(e)) {
                throw e;
            }
            IoLogger.LOGGER.log(Level.WARNING, "Failed to close timed out socket " + socket, e);
        }
    }
}
