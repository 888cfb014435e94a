/*
 * Exercises the file fast path with no UDP socket bound. Outgoing frames reach the page's
 * onFilePlaneSendUdp callback as peer IP, port and a Base64 frame, and the page feeds incoming
 * frames back through tryHandleDatagramB64ByJs. It also checks that a peer update changes the
 * target port, that disabling stops sends, and that relay mode hands frames to onFilePlaneRelay
 * instead of any socket.
 */
package uts.sdk.modules.natshareData

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import natshare.example.Page
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FastPathTest {
    @After
    fun tearDown() = resetPlugin()

    @Test
    fun withoutSocketFramesGoToPageAndComeBackThroughIt() {
        setAesKeyByJs(Page.sessionKey(1), "s1")
        enableFileFastPathByJs("s1", "d1", "127.0.0.1", 5000)
        assertTrue(isFileFastPathEnabledByJs())
        val sent = ArrayList<Array<out Any?>>()
        onFilePlaneSendUdpByJs(Page.callback { a -> sent.add(a) })
        var req: String? = null
        onFileMetaReqByJs(Page.callback { a -> req = a[0] as String })

        assertTrue(sendFileMetaReqByJs("movies/a.mp4", 8192, -1, -1))
        assertEquals(1, sent.size)
        assertEquals("127.0.0.1", sent[0][0])
        assertEquals(5000, (sent[0][1] as Number).toInt())
        // The frame fed back is opened under session s1 and raises onFileMetaReq on the main
        // Looper, hence the idle before req is read.
        assertTrue(tryHandleDatagramB64ByJs(sent[0][2] as String, "127.0.0.1", 5000))
        Page.idleUntil(2000) { req != null }
        assertEquals("movies/a.mp4", JSONObject(req!!).getString("relPath"))

        updateFileFastPathPeerByJs("127.0.0.1", 7000)
        sendFileMetaReqByJs("b.bin", 8192, -1, -1)
        assertEquals(7000, (sent[1][1] as Number).toInt())
        disableFileFastPathByJs()
        assertFalse(isFileFastPathEnabledByJs())
        assertFalse(sendNsf1MetaJsonByJs("{\"op\":\"REQ\"}", "127.0.0.1", 7000))
    }

    @Test
    fun relayModeHandsFramesToPageInsteadOfSocket() {
        // A real socket that must stay silent: 300 ms without a datagram shows that relay mode did
        // not also send over UDP.
        val peer = DatagramSocket(0)
        peer.soTimeout = 300
        try {
            fastPathToSelf("s2")
            val relayed = ArrayList<String>()
            onFilePlaneRelayByJs(Page.callback { a -> relayed.add(a[0] as String) })
            setFilePlaneRelayByJs(true)
            assertTrue(sendNsf1MetaJsonByJs("{\"op\":\"REQ\",\"relPath\":\"x\"}", "127.0.0.1", peer.localPort))
            assertEquals(1, relayed.size)
            try {
                peer.receive(DatagramPacket(ByteArray(2048), 2048))
                fail("relay mode must not use the socket")
            } catch (expected: SocketTimeoutException) {
            }
        } finally {
            peer.close()
        }
    }
}
