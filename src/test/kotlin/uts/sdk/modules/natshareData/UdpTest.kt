/*
 * Exercises the plug-in's UDP socket through its script-facing calls, with a plain DatagramSocket
 * on loopback playing the far device. Each test binds with port 0, so the system picks a free
 * port. tearDown runs resetPlugin after every test, so no socket or receive loop leaks into the
 * next test. Incoming datagrams reach the test only through the onUdpByJs callback, as UdpPacket
 * values that carry the sender's ip, port and base64 payload.
 */
package uts.sdk.modules.natshareData

import android.util.Base64
import io.dcloud.uts.UTSError
import io.dcloud.uts.utsArrayOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import natshare.example.Page
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UdpTest {
    @After
    fun tearDown() = resetPlugin()

    /**
     * Blocks for at most the socket's soTimeout, so a datagram that never comes fails the test
     * with a timeout instead of hanging. The 2048-byte buffer is trimmed to the length actually
     * received.
     */
    private fun receive(s: DatagramSocket): ByteArray {
        val p = DatagramPacket(ByteArray(2048), 2048)
        s.receive(p)
        return p.data.copyOf(p.length)
    }

    @Test
    fun packetsGoBothWaysUntilClosed() {
        val peer = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))
        peer.soTimeout = 3000
        try {
            val port = bindUdpByJs(0).lanPort.toInt()
            assertTrue(port > 0)
            assertTrue(isUdpBoundByJs())
            val got = ArrayList<UdpPacket>()
            // The callback is registered before anything is sent, so the first datagram cannot
            // slip past it.
            onUdpByJs(Page.callback { a -> got.add(a[0] as UdpPacket) })
            val hello = "hello peer".toByteArray()
            peer.send(DatagramPacket(hello, hello.size, InetAddress.getByName("127.0.0.1"), port))
            // Delivery to the callback is asynchronous, so the test idles the page for up to 3000
            // ms until a packet is collected.
            assertTrue(Page.idleUntil(3000) { got.isNotEmpty() })
            assertEquals("127.0.0.1", got[0].ip)
            assertEquals(peer.localPort, got[0].port.toInt())
            assertArrayEquals(hello, Base64.decode(got[0].dataB64, Base64.NO_WRAP))

            sendUdpB64ByJs("127.0.0.1", peer.localPort, Base64.encodeToString(byteArrayOf(7, 8), Base64.NO_WRAP))
            assertArrayEquals(byteArrayOf(7, 8), receive(peer))
            // Only the low 8 bits of each number are sent.
            sendUdpByJs("127.0.0.1", peer.localPort, utsArrayOf<Number>(1, 255, 256))
            // 255 arrives as the signed byte -1, and 256 wraps to 0.
            assertArrayEquals(byteArrayOf(1, -1, 0), receive(peer))

            closeUdpByJs()
            assertFalse(isUdpBoundByJs())
            // After close, a datagram sent to the old port must not reach the callback. The 300 ms
            // idle with a condition that is never true gives any late delivery time to land before
            // the count is checked.
            peer.send(DatagramPacket(hello, hello.size, InetAddress.getByName("127.0.0.1"), port))
            Page.idleUntil(300) { false }
            assertEquals(1, got.size)
        } finally {
            peer.close()
        }
    }

    @Test
    fun rebindLeavesOneReceiveLoop() {
        bindUdpByJs(0)
        // The pause lets the first receive loop start, so the second bind has a running loop to
        // replace. loopThreads counts the threads whose stack names udpStartRecvLoop.
        Thread.sleep(200)
        bindUdpByJs(0)
        assertEquals(1, loopThreads("udpStartRecvLoop"))
    }

    @Test
    fun sendBeforeBindIsRefused() {
        try {
            sendUdpB64ByJs("127.0.0.1", 9, "AA==")
            // This line is reached only if the call returned. AssertionError is not a UTSError, so
            // it fails the test instead of being caught.
            throw AssertionError("expected an error")
        } catch (e: UTSError) {
            assertEquals("udp not bound", e.message)
        }
    }
}
