/*
 * Unit tests for three low-level pieces: lookup by content in a SegmentList of ByteStrings, the
 * bytes of the Base64 standard alphabet, and a CleanupThread that is expected to close the socket
 * of an expired SocketAsyncTimeout. The socket test builds the shared AsyncTimeout chain by hand
 * under AsyncTimeout.lock before the thread starts, then polls for up to five seconds.
 */
package bytes

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.Socket
import java.util.concurrent.TimeUnit

class BytesTest {
    private fun bytes(text: String) = ByteString.encodeUtf8(text)

    @Test
    fun segmentListLooksUpByContent() {
        val list = SegmentList(arrayOf(bytes("ab"), bytes("cd"), bytes("ab")), IntArray(0))
        assertEquals(3, list.size)
        assertEquals(bytes("cd"), list[1])
        assertTrue(list.contains(bytes("cd")))
        // The duplicate "ab" at positions 0 and 2 is what tells indexOf apart from lastIndexOf.
        assertEquals(0 to 2, list.indexOf(bytes("ab")) to list.lastIndexOf(bytes("ab")))
        assertEquals(-1, list.indexOf(bytes("zz")))
        // A String with the same characters is expected never to match a ByteString element.
        assertFalse(list.contains("ab"))
        assertEquals(-1, list.lastIndexOf("ab"))
    }

    @Test
    fun standardAlphabetHoldsTheBase64Characters() {
        assertArrayEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toByteArray(), Base64.STANDARD_ALPHABET)
    }

    @Test
    fun theCleanupThreadClosesTheSocketOfAnExpiredTimeout() {
        val socket = Socket()
        // A deadline one nanosecond in the past makes this timeout already expired when the thread
        // first looks at it.
        val expired = SocketAsyncTimeout(socket).apply { timeoutAt = System.nanoTime() - 1 }
        // An hour ahead keeps this timeout pending for the whole test, so its socket must stay
        // open.
        val later = SocketAsyncTimeout(Socket()).apply { timeoutAt = System.nanoTime() + TimeUnit.HOURS.toNanos(1) }
        // The chain is written while holding AsyncTimeout.lock: an empty head, then the expired
        // timeout, then the pending one.
        AsyncTimeout.lock.lock()
        try {
            AsyncTimeout.head = AsyncTimeout().apply { next = expired }
            expired.next = later
        } finally {
            AsyncTimeout.lock.unlock()
        }
        // Daemon, so the thread cannot keep the JVM alive after the test ends.
        CleanupThread("cleanup").apply { isDaemon = true }.start()
        val end = System.currentTimeMillis() + 5_000
        // Polls every 10 ms for at most 5 s instead of sleeping a fixed time.
        while (!socket.isClosed && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(socket.isClosed)
        assertFalse(later.socket.isClosed)
        // Once the expired entry is removed, the pending one is expected to follow head directly.
        assertEquals(later, AsyncTimeout.head!!.next)
    }
}
