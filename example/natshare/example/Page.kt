package natshare.example

import android.os.Looper
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.utsArrayOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.natshareData.onFileMetaReqByJs
import uts.sdk.modules.natshareData.sendNsf1MetaJsonByJs
import uts.sdk.modules.natshareData.startShareUploadByJs

/** The page's part: its callbacks, its session key and its answers to a peer's file requests. */
object Page {
    private val fileSeq = AtomicInteger(1)

    /** A page function as the bridge hands it to the plug-in. */
    fun callback(body: (Array<out Any?>) -> Unit): UTSCallback {
        return object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                body(args)
                return null
            }
        }
    }

    /** Runs the main Looper, where the plug-in calls the page, until done() or the deadline. */
    fun idleUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(5)
        }
        return done()
    }

    class HttpReply(val code: Int, val headers: Map<String?, List<String>>, val body: ByteArray)

    /** Runs a blocking call on another thread, as the page's thread does, while the main Looper runs. */
    fun <T> offMain(block: () -> T): T {
        var result: T? = null
        var failure: Throwable? = null
        val t = Thread {
            try {
                result = block()
            } catch (e: Throwable) {
                failure = e
            }
        }
        t.start()
        idleUntil(60000) { !t.isAlive }
        failure?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** One HTTP request as a player makes it. */
    fun http(method: String, url: String, range: String?): HttpReply = offMain {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.readTimeout = 20000
        if (range != null) c.setRequestProperty("Range", range)
        val code = c.responseCode
        val body = try { c.inputStream.readBytes() } catch (e: IOException) { ByteArray(0) }
        HttpReply(code, c.headerFields, body)
    }

    fun sessionKey(seed: Int): UTSArray<Number> {
        val key = utsArrayOf<Number>()
        for (i in 0 until 32) key.push((i * 31 + seed) and 0xff)
        return key
    }

    /**
     * Answers each REQ for a shared relPath with a RESP and an upload of the asked range (the
     * whole file when no length is asked), and an unknown relPath with an ERR.
     */
    fun shareFiles(files: Map<String, File>) {
        onFileMetaReqByJs(callback { a ->
            val req = JSONObject(a[0] as String)
            val ip = a[1] as String
            val port = a[2] as Number
            val rel = req.optString("relPath", "")
            val f = files[rel]
            if (f == null) {
                val err = JSONObject().put("op", "ERR").put("relPath", rel).put("error", "no such file")
                sendNsf1MetaJsonByJs(err.toString(), ip, port)
            } else {
                val size = f.length().toDouble()
                val ranged = req.has("length")
                val off = req.optDouble("offset", 0.0)
                val end = if (ranged) minOf(size, off + req.optDouble("length")) else size
                val fileId = "f" + fileSeq.getAndIncrement()
                val resp = JSONObject().put("op", "RESP").put("relPath", rel).put("fileId", fileId)
                    .put("name", f.name).put("size", size)
                if (ranged) resp.put("offset", off).put("length", req.optDouble("length"))
                sendNsf1MetaJsonByJs(resp.toString(), ip, port)
                if (end > off) {
                    startShareUploadByJs(fileId, f.absolutePath, off, end, req.optDouble("chunkSize", 8192.0), ip, port, ranged)
                }
            }
        })
    }
}
