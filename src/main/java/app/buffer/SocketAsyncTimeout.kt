/*
 * Handles a timeout by closing the socket, and reports timeouts as a SocketTimeoutException
 * carrying any cause.
 */
package app.buffer

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import java.util.logging.Logger

internal class SocketAsyncTimeout(
    private val socket: Socket
) : Timeout() {
    private val logger: Logger = Logger.getLogger("okio.Okio")

    override fun newTimeoutException(cause: IOException?): IOException {
        val ioe = SocketTimeoutException("timeout")
        if (cause != null) {
            ioe.initCause(cause)
        }
        return ioe
    }

    /**
     * Close failures are logged rather than thrown, except an AssertionError that
     * isCloseFailureBenign does not accept, which is rethrown.
     */
    override fun timedOut() {
        try {
            socket.close()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            if (!e.isCloseFailureBenign()) {
                throw e
            }

            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        }
    }
}
