/*
 * Drives downloads into the plugin, where the page shares files to itself over the fast path and
 * the plugin writes what arrives. The tests cover a full download into a NatShare folder, chunks
 * that arrive early or out of order, cancel, pause and resume, a peer ERR, and refusal while the
 * fast path is off. listen keeps the last complete and error arguments and the last progress
 * count.
 */
package uts.sdk.modules.natshareData

import java.io.File
import natshare.example.Page
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiveFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private var completed: Array<out Any?>? = null
    private var failed: Array<out Any?>? = null
    private var lastProgress: Number = 0

    private fun listen() {
        onFileCompleteByJs(Page.callback { a -> completed = a })
        onFileErrorByJs(Page.callback { a -> failed = a })
        onFileProgressByJs(Page.callback { a -> lastProgress = a[1] as Number })
    }

    @After
    fun tearDown() = resetPlugin()

    @Test
    fun downloadsSharedFileIntoDownloadNatShare() {
        val src = randomFile(tmp.root, "clip.bin", 300 * 1024)
        fastPathToSelf("rx")
        Page.shareFiles(mapOf("shared/clip.bin" to src))
        var resp: String? = null
        onFileMetaRespByJs(Page.callback { a -> resp = a[0] as String })
        listen()
        assertTrue(startNativeDownloadByJs("shared/clip.bin", "clip.bin", false))
        assertTrue(Page.idleUntil(20000) { completed != null })
        // onFileComplete passes relPath, saved path and session id; the session here is rx.
        assertEquals("shared/clip.bin", completed!![0])
        assertEquals("rx", completed!![2])
        val saved = File(completed!![1] as String)
        assertEquals("NatShare", saved.parentFile!!.name)
        assertArrayEquals(src.readBytes(), saved.readBytes())
        // 300 * 1024 is 307200 bytes, so the last progress report must equal the full size.
        assertEquals(300 * 1024, lastProgress.toInt())
        assertNotNull(resp)
    }

    @Test
    fun earlyAndOutOfOrderChunksAreWrittenInTheirTurn() {
        setAesKeyByJs(Page.sessionKey(2), "ooo")
        enableFileFastPathByJs("ooo", "d", "127.0.0.1", 5001)
        val frames = ArrayList<String>()
        onFilePlaneSendUdpByJs(Page.callback { a -> frames.add(a[2] as String) })
        listen()
        val data = randomFile(tmp.root, "src", 3000).readBytes()
        // A chunk that comes before the download is prepared waits for it.
        sendNsf1ChunkB64ByJs("fo", 1000, false, b64(data.copyOfRange(1000, 2000)), "", 0)
        assertTrue(tryHandleDatagramB64ByJs(frames.last(), "127.0.0.1", 5001))
        val prep = prepareDownloadByJs("o/ooo.bin", "fo", 3000, "ooo.bin", true)
        assertTrue(prep.ok)
        assertTrue(applyFileChunkB64ByJs("fo", 2000, b64(data.copyOfRange(2000, 3000)), "127.0.0.1", 5001))
        // Bytes 2000 to 3000 are in but 0 to 1000 are not, so nothing is written yet: writes
        // follow file order.
        assertEquals(0L, File(prep.absPath).length())
        // Chunk 0 fills the gap, the held chunks at 1000 and 2000 follow, and the download
        // completes.
        assertTrue(applyFileChunkB64ByJs("fo", 0, b64(data.copyOfRange(0, 1000)), "127.0.0.1", 5001))
        assertTrue(Page.idleUntil(5000) { completed != null })
        assertArrayEquals(data, File(prep.absPath).readBytes())
    }

    @Test
    fun cancelDeletesPartialFile() {
        setAesKeyByJs(Page.sessionKey(3), "c")
        enableFileFastPathByJs("c", "d", "127.0.0.1", 5002)
        onFilePlaneSendUdpByJs(Page.callback { })
        val prep = prepareDownloadByJs("c/part.bin", "fc", 3000, "part.bin", true)
        applyFileChunkB64ByJs("fc", 0, b64(ByteArray(1000)), "127.0.0.1", 5002)
        // A chunk at offset 0 is written at once, leaving a 1000-byte partial file for cancel to
        // delete.
        assertEquals(1000L, File(prep.absPath).length())
        cancelNativeDownloadByJs("c/part.bin")
        assertFalse(File(prep.absPath).exists())
    }

    @Test
    fun pauseThenResumeCarriesOnFromReceivedOffset() {
        val src = randomFile(tmp.root, "long.bin", 280 * 1024)
        val bytes = src.readBytes()
        fastPathToSelf("pr")
        Page.shareFiles(mapOf("p/long.bin" to src))
        listen()
        val prep = prepareDownloadByJs("p/long.bin", "fp", bytes.size, "long.bin", true)
        applyFileChunkB64ByJs("fp", 0, b64(bytes.copyOfRange(0, 100000)), "", 0)
        // The answer is path, received bytes and total joined by U+001E: 100000 applied out of 280
        // * 1024 = 286720.
        val paused = pauseNativeDownloadByJs("p/long.bin").split("\u001e")
        assertEquals(listOf(prep.absPath, "100000", bytes.size.toString()), paused)
        // Resuming from the paused offset must end with a file equal to the source, with the other
        // bytes coming through the share handler registered above.
        assertTrue(resumeNativeDownloadByJs("p/long.bin", paused[0], paused[1].toDouble()))
        assertTrue(Page.idleUntil(20000) { completed != null })
        assertArrayEquals(bytes, File(prep.absPath).readBytes())
    }

    @Test
    fun peerErrorReachesPage() {
        fastPathToSelf("er")
        Page.shareFiles(emptyMap())
        listen()
        assertTrue(startNativeDownloadByJs("gone.bin", "gone.bin", true))
        assertTrue(Page.idleUntil(5000) { failed != null })
        // shareFiles with an empty map answers ERR no such file; onFileError passes relPath, error
        // text and session id.
        assertEquals(listOf("gone.bin", "no such file", "er"), failed!!.toList())
    }

    @Test
    fun refusedWhileFastPathIsOff() {
        setAesKeyByJs(Page.sessionKey(4), "off")
        // A key is set but the fast path was never enabled, so both calls refuse.
        assertFalse(startNativeDownloadByJs("a.bin", "a.bin", true))
        assertFalse(prepareDownloadByJs("a.bin", "fa", 10, "a.bin", true).ok)
    }
}
