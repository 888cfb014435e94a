/*
 * Tests the plug-in's file calls. One part is a chunked writer that is opened on a path, fed
 * base64 chunks and then closed or aborted. Another part reads base64 slices of a local file and
 * probes it. The last part resolves the temp-open and public download directories and clears the
 * play temp folders. Test files live under a TemporaryFolder, so each test starts in an empty
 * directory. The directory checks run against Robolectric's application cache and external
 * storage.
 */
package uts.sdk.modules.natshareData

import android.os.Environment
import io.dcloud.uts.UTSError
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WriterAndFilesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun writerAppendsChunksToNewFile() {
        // The "sub" directory does not exist yet, so opening the writer is expected to create the
        // missing parent.
        val path = File(tmp.root, "sub/out.bin").absolutePath
        val w = openWriterByJs(path)
        assertEquals(path, w.path)
        // Append returns the number of decoded bytes written: 3 for a three-byte chunk and 0 for
        // an empty string.
        assertEquals(3, appendWriterB64ByJs(w.writerId, b64(byteArrayOf(1, 2, 3))).toInt())
        assertEquals(0, appendWriterB64ByJs(w.writerId, "").toInt())
        appendWriterB64ByJs(w.writerId, b64(byteArrayOf(4, 5)))
        closeWriterByJs(w.writerId)
        // The contents are checked only after closeWriterByJs, once both chunks are on disk in
        // order.
        assertArrayEquals(byteArrayOf(1, 2, 3, 4, 5), File(path).readBytes())
    }

    @Test
    fun abortedOrUnknownWriterRefusesData() {
        val w = openWriterByJs(File(tmp.root, "a.bin").absolutePath)
        abortWriterByJs(w.writerId)
        try {
            appendWriterB64ByJs(w.writerId, b64(byteArrayOf(1)))
            throw AssertionError("expected an error")
        } catch (e: UTSError) {
            // After abort, the id is refused with the same "writer not found" message, with the id
            // appended, that an id never opened would get.
            assertEquals("writer not found: " + w.writerId, e.message)
        }
    }

    @Test
    fun localFilesAreReadProbedAndTempDirsCleared() {
        val f = randomFile(tmp.root, "hundred.bin", 100)
        // Asking for 32 bytes at offset 90 of a 100-byte file yields only the last 10. Decoding
        // with flag 0 also accepts the unwrapped base64.
        val tail = android.util.Base64.decode(readFileSliceB64ByJs(f.absolutePath, 90, 32), 0)
        assertArrayEquals(f.readBytes().copyOfRange(90, 100), tail)
        // An offset at the very end gives an empty string, not an error.
        assertEquals("", readFileSliceB64ByJs(f.absolutePath, 100, 10))
        val probe = probeLocalFileByJs(f.absolutePath)
        assertTrue(probe.ok)
        assertEquals(100, probe.size.toInt())
        assertEquals("hundred.bin", probe.name)
        // A path with no file behind it gives ok=false with the error "not a file", not an
        // exception.
        val missing = probeLocalFileByJs(File(tmp.root, "none").absolutePath)
        assertFalse(missing.ok)
        assertEquals("not a file", missing.error)

        val cache = RuntimeEnvironment.getApplication().externalCacheDir!!
        val open = File(resolveTempOpenDirByJs())
        assertEquals(File(cache, "natshare-open"), open)
        val pub = File(resolvePublicDownloadDirByJs())
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "NatShare"), pub)
        // Resolving the public download directory is expected to create it.
        assertTrue(pub.isDirectory)
        // One nested subtree goes under natshare-open and one file under natshare-stream. Clearing
        // must empty both folders but keep the folders themselves, because list() must still
        // return a non-null, empty array.
        File(open, "x/y").mkdirs()
        File(open, "x/y/a.mp4").writeText("a")
        File(cache, "natshare-stream").mkdirs()
        File(cache, "natshare-stream/play.mp4").writeText("b")
        clearOpenPlayTempByJs()
        assertEquals(0, open.list()!!.size)
        assertEquals(0, File(cache, "natshare-stream").list()!!.size)
    }
}
