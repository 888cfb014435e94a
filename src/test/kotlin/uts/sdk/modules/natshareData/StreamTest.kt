/*
 * Tests the local HTTP range server and the stream helpers behind it. Ranges come either from the
 * page through onRangeNeed and fulfillRangeB64ByJs, or from a peer over the fast path. For the
 * peer case, small MP4 files are built from hand-made boxes. Other tests call the MP4 box walker,
 * the sample-to-offset lookup and the page-aligned bookkeeping of a sparse stream file directly.
 */
package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSError
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ConnectException
import java.net.Socket
import natshare.example.Page
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @After
    fun tearDown() = resetPlugin()

    /**
     * Big-endian 32 bits: 90000 gives 00 01 5f 90.
     */
    private fun u32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    /**
     * A box is a 4-byte size that counts its own 8-byte header, then the type's characters, then
     * the parts; ftyp here is 8 + 8 = 16 bytes.
     */
    private fun box(type: String, vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        for (p in parts) out.write(p)
        val body = out.toByteArray()
        return u32(8L + body.size) + type.toByteArray() + body
    }

    /** ftyp, a filler mdat and a moov at the end whose mvhd says 90 s (timescale 1000). */
    private fun movie(name: String, size: Int): File {
        // Version and flags, two time fields, timescale, duration and 80 padding bytes make a
        // 100-byte body: mvhd is 108 bytes and moov is 116.
        val mvhd = box("mvhd", u32(0), u32(0), u32(0), u32(1000), u32(90000), ByteArray(80))
        val moov = box("moov", mvhd)
        val ftyp = box("ftyp", "isom".toByteArray(), u32(0))
        // The filler makes the file exactly size bytes: size minus ftyp 16, moov 116 and the mdat
        // header 8, that is size - 140.
        val fill = randomFile(tmp.root, "fill", size - ftyp.size - moov.size - 8).readBytes()
        val f = File(tmp.root, name)
        f.writeBytes(ftyp + box("mdat", fill) + moov)
        return f
    }

    private fun startPeerStream(f: File, relPath: String): String {
        fastPathToSelf("st")
        Page.shareFiles(mapOf(relPath to f))
        var ready: String? = null
        onStreamFileReadyByJs(Page.callback { a -> ready = a[0] as String })
        val url = startRangeServerByJs(f.length(), "video/mp4", f.name, relPath).url
        assertTrue(Page.idleUntil(20000) { ready != null })
        assertTrue(ready!!.startsWith("file://"))
        return url
    }

    @Test
    fun pageSuppliesRangesToHttpClients() {
        val data = randomFile(tmp.root, "page.bin", 1000).readBytes()
        // onRangeNeed passes a request id, offset and length, and the slice is clamped to the 1000
        // bytes.
        onRangeNeedByJs(Page.callback { a ->
            val off = (a[1] as Number).toInt()
            val end = minOf(data.size, off + (a[2] as Number).toInt())
            fulfillRangeB64ByJs(a[0] as String, true, b64(data.copyOfRange(off, end)), "")
        })
        val url = startRangeServerByJs(1000, "video/mp4", "Clip.MOV", "").url
        // The name Clip.MOV yields a path ending in /stream.mov.
        assertTrue(url.startsWith("http://127.0.0.1:") && url.endsWith("/stream.mov"))
        // 900-2000 runs past the end, so the answer is 206 with bytes 900-999/1000 and a 100-byte
        // body.
        val part = Page.http("GET", url, "bytes=900-2000")
        assertEquals(206, part.code)
        assertEquals(listOf("bytes 900-999/1000"), part.headers["Content-Range"])
        assertArrayEquals(data.copyOfRange(900, 1000), part.body)
        val whole = Page.http("GET", url, null)
        assertEquals(200, whole.code)
        assertArrayEquals(data, whole.body)
        val head = Page.http("HEAD", url, null)
        assertEquals(200, head.code)
        assertEquals(listOf("1000"), head.headers["Content-Length"])
        assertEquals(0, head.body.size)
        assertEquals(405, Page.http("POST", url, null).code)
        stopRangeServerByJs()
        // A socket closed while its accept is blocked lets go of the port a moment later.
        val port = url.substringAfter("127.0.0.1:").substringBefore("/").toInt()
        assertTrue(Page.idleUntil(3000) {
            try {
                Socket("127.0.0.1", port).close()
                false
            } catch (refused: ConnectException) {
                true
            }
        })
    }

    @Test
    fun peerSourceWarmsHeadAndTailAndServesThem() {
        val f = movie("movie.mp4", 1536 * 1024)
        val bytes = f.readBytes()
        val url = startPeerStream(f, "v/movie.mp4")
        // moov lies at the end of the file, so a 90 s duration means the tail has been read; at
        // least 1 MiB from offset 0 is already contiguous.
        assertEquals(90.0, getStreamDurationByJs().toDouble(), 0.001)
        assertTrue(getStreamContiguousEndByJs().toDouble() >= 1048576.0)
        val head = Page.http("GET", url, "bytes=0-99999")
        assertArrayEquals(bytes.copyOfRange(0, 100000), head.body)
        assertTrue(getStreamDeliveredEndByJs().toDouble() >= 100000.0)
        val tail = Page.http("GET", url, "bytes=" + (bytes.size - 1000) + "-")
        assertArrayEquals(bytes.copyOfRange(bytes.size - 1000, bytes.size), tail.body)
        // probeFileMetaByJs blocks for the peer's answer, so it runs off the main thread while the
        // Looper keeps turning.
        val probe = Page.offMain { probeFileMetaByJs("v/movie.mp4") }
        assertTrue(probe.error, probe.ok)
        assertEquals(bytes.size, probe.size.toInt())
        assertEquals("movie.mp4", probe.name)
        // After a seek intent to 30 of 90 s and aborting peer transfers, a middle range must still
        // come back with the right bytes.
        noteStreamSeekIntentByJs(30, 90)
        noteStreamSeekReadyByJs()
        abortPeerFileTransfersByJs()
        assertArrayEquals(bytes.copyOfRange(500000, 500100), Page.http("GET", url, "bytes=500000-500099").body)
    }

    @Test
    fun pageIsToldToPreferLocalFileOnceItHoldsWholeStream() {
        val f = movie("small.mp4", 200 * 1024)
        var local: String? = null
        onStreamPreferLocalByJs(Page.callback { a -> local = a[0] as String })
        startPeerStream(f, "small.mp4")
        assertTrue(Page.idleUntil(5000) { local != null })
        assertArrayEquals(f.readBytes(), File(local!!.removePrefix("file://")).readBytes())
    }

    @Test
    fun restartLeavesOneAcceptLoop() {
        onRangeNeedByJs(Page.callback { })
        // Starting twice in a row must leave loopThreads("acceptLoop") at one.
        startRangeServerByJs(100, "video/mp4", "a.mp4", "")
        startRangeServerByJs(100, "video/mp4", "a.mp4", "")
        assertEquals(1, loopThreads("acceptLoop"))
    }

    @Test
    fun startRefusesBadSizeAndMissingSource() {
        // Size 0 fails on size even with no onRangeNeed, so size is checked first; size 10 with an
        // empty relPath and no onRangeNeed fails for want of a source.
        for ((size, expected) in listOf(0 to "invalid fileSize", 10 to "onRangeNeed not registered")) {
            try {
                startRangeServerByJs(size, "video/mp4", "a.mp4", "")
                fail("expected an error")
            } catch (e: UTSError) {
                assertEquals(expected, e.message)
            }
        }
    }

    @Test
    fun mp4BoxWalkAndSampleToOffset() {
        // The boxes are stts 32, stsc 28, stsz 20 and stco 76 bytes long, so they sit at 0, 32, 60
        // and 80. stsc holds one entry of 10 samples per chunk from chunk 1, stsz gives all 150
        // samples 100 bytes, and stco lists 15 chunks at 1000 + 10000 * i.
        val stts = box("stts", u32(0), u32(2), u32(100), u32(512), u32(50), u32(1024))
        val stsc = box("stsc", u32(0), u32(1), u32(1), u32(10), u32(1))
        val stsz = box("stsz", u32(0), u32(100), u32(150))
        val stco = box("stco", u32(0), u32(15), *(0 until 15).map { u32(1000L + 10000L * it) }.toTypedArray())
        val data = stts + stsc + stsz + stco
        val sttsOff = mp4FindBox(data, 0, data.size, 0x73, 0x74, 0x74, 0x73)
        val stscOff = mp4FindBox(data, 0, data.size, 0x73, 0x74, 0x73, 0x63)
        val stszOff = mp4FindBox(data, 0, data.size, 0x73, 0x74, 0x73, 0x7a)
        val stcoOff = mp4FindBox(data, 0, data.size, 0x73, 0x74, 0x63, 0x6f)
        assertEquals(listOf(0, stts.size, stts.size + stsc.size, data.size - stco.size), listOf(sttsOff, stscOff, stszOff, stcoOff))
        // A type that none of the four boxes carries gives -1.
        assertEquals(-1, mp4FindBox(data, 0, data.size, 0x6d, 0x6f, 0x6f, 0x76))
        // 60000 ticks: 100 samples of 512 take 51200, then 8 samples of 1024.
        val sample = mp4SttsSample(data, sttsOff, 60000)
        assertEquals(108, sample.toInt())
        // Sample 108 is the 9th of chunk 11 (10 per chunk): chunk offset 101000 plus 8 samples of 100.
        assertEquals(101800, mp4SampleToOffset(data, stscOff, stszOff, stcoOff, false, sample).toInt())
    }

    @Test
    fun sparseFileMarksOnlyWholePages() {
        // Pages are 65536 bytes: [100000, 300000) holds pages 2 and 3 wholly.
        markStreamFilled(100000, 200000)
        assertTrue(streamRegionFilled(131072, 131072))
        assertTrue(!streamRegionFilled(100000, 50000))
        // The filled run from 150000 ends where page 4 begins, 262144, giving 112144.
        assertEquals(262144 - 150000, filledPrefixLen(150000, 1000000).toInt())
        // Page 4 is only covered up to 300000, so none of it counts as filled.
        assertEquals(0, filledPrefixLen(262144, 10).toInt())
        // 200000 rounds down to 3 * 65536.
        assertEquals(196608, alignDown(200000, 65536).toInt())
    }
}
