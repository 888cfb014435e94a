/*
 * Tests the sending side. A peer REQ is answered by the page's share handler with an upload that
 * the plugin receives again. Chunks the page sends are acknowledged back to the page. A CANCEL
 * stops an upload running toward a separate UDP socket.
 */
package uts.sdk.modules.natshareData

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import natshare.example.Page
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() = resetPlugin()

    @Test
    fun peerRequestIsServedByUploadInAckedWindows() {
        val src = randomFile(tmp.root, "big.bin", 600 * 1024)
        fastPathToSelf("tx")
        Page.shareFiles(mapOf("big.bin" to src))
        var saved: String? = null
        onFileCompleteByJs(Page.callback { a -> saved = a[1] as String })
        // The plugin both asks for and serves big.bin, so a finished file with identical bytes
        // shows REQ, RESP, upload and receive working in one loop.
        assertTrue(sendFileMetaReqByJs("big.bin", 8192, -1, -1))
        assertTrue(Page.idleUntil(20000) { saved != null })
        assertArrayEquals(src.readBytes(), File(saved!!).readBytes())
    }

    @Test
    fun chunksSentByPageAreAckedToPage() {
        fastPathToSelf("ack")
        val acks = ArrayList<Array<out Any?>>()
        onFileAckByJs(Page.callback { a -> acks.add(a) })
        assertTrue(prepareDownloadByJs("a/p.bin", "fpage", 2000, "p.bin", true).ok)
        assertTrue(sendNsf1ChunkB64ByJs("fpage", 0, false, b64(ByteArray(1000) { 1 }), "", 0))
        assertTrue(sendNsf1ChunkB64ByJs("fpage", 1000, true, b64(ByteArray(1000) { 2 }), "", 0))
        // An ack carries fileId, byte count and a flag; the flagged ack must cover both 1000-byte
        // chunks, 2000 bytes.
        assertTrue(Page.idleUntil(5000) { acks.any { it[2] == true } })
        val done = acks.first { it[2] == true }
        assertEquals("fpage", done[0])
        assertEquals(2000, (done[1] as Number).toInt())
    }

    @Test
    fun peerCancelStopsRunningUpload() {
        val src = randomFile(tmp.root, "never.bin", 600 * 1024)
        val port = fastPathToSelf("cx")
        val peer = DatagramSocket(0)
        try {
            peer.soTimeout = 2000
            // 614400 bytes in 8192-byte chunks is 75 chunks, all aimed at peer rather than the
            // plugin.
            assertTrue(startShareUploadByJs("fx", src.absolutePath, 0, src.length(), 8192, "127.0.0.1", peer.localPort, false))
            // One datagram shows the upload has begun; the CANCEL then goes to the plugin's own
            // port returned by fastPathToSelf.
            peer.receive(DatagramPacket(ByteArray(65535), 65535))
            assertTrue(sendNsf1MetaJsonByJs("{\"op\":\"CANCEL\"}", "127.0.0.1", port))
            // After 300 ms, datagrams already on the way are drained until 100 ms pass quietly; a
            // further 1.5 s without one shows the upload stopped.
            Thread.sleep(300)
            peer.soTimeout = 100
            try {
                while (true) peer.receive(DatagramPacket(ByteArray(65535), 65535))
            } catch (drained: SocketTimeoutException) {
            }
            peer.soTimeout = 1500
            var after = 0
            try {
                peer.receive(DatagramPacket(ByteArray(65535), 65535))
                after++
            } catch (quiet: SocketTimeoutException) {
            }
            assertEquals(0, after)
        } finally {
            peer.close()
        }
    }
}
