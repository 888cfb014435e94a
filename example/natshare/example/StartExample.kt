/*
 * Runs the whole flow against itself in one Robolectric test: it sets up an activity for
 * UTSAndroid, registers the page's share handler and the download callbacks, binds UDP on a free
 * port, sets a session key and points the fast path at its own port on 127.0.0.1. It then
 * downloads the file from itself and compares the bytes. Next it streams the same relPath through
 * the local range server, fetches the first 16 bytes over HTTP and attaches the player. Finally it
 * tears everything down.
 */
package natshare.example

import android.app.Activity
import io.dcloud.uts.UTSAndroid
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.natshareData.bindUdpByJs
import uts.sdk.modules.natshareData.closeUdpByJs
import uts.sdk.modules.natshareData.enableFileFastPathByJs
import uts.sdk.modules.natshareData.onFileCompleteByJs
import uts.sdk.modules.natshareData.onFileErrorByJs
import uts.sdk.modules.natshareData.onFileProgressByJs
import uts.sdk.modules.natshareData.setAesKeyByJs
import uts.sdk.modules.natshareData.onStreamFileReadyByJs
import uts.sdk.modules.natshareData.startNativeDownloadByJs
import uts.sdk.modules.natshareData.startRangeServerByJs
import uts.sdk.modules.natsharePlayer.attachPlayerByJs
import uts.sdk.modules.natsharePlayer.detachPlayerByJs
import uts.sdk.modules.natsharePlayer.playerIsPlayingByJs
import uts.sdk.modules.natshareData.stopRangeServerByJs

/**
 * The start: Robolectric plays Android, this class plays the host (an activity handed to the
 * runtime stand-in) and the page, which shares the file given as -Dnatshare.file with itself over
 * the fast path on 127.0.0.1. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        // The path comes only from the system property; without it the test stops at once with an
        // IllegalArgumentException.
        val path = System.getProperty("natshare.file") ?: throw IllegalArgumentException("give -Dnatshare.file=PATH")
        val source = File(path)
        require(source.isFile) { "not a file: $path" }
        // setup() drives the activity through its start-up callbacks, and the runtime gets its
        // context and activity before any plugin call below.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setAppContext(activity.applicationContext)
        UTSAndroid.setUniActivity(activity)

        // The same relPath is the key on both sides: the download asks for it, and shareFiles
        // looks it up in its map to find the file.
        val relPath = "shared/" + source.name
        Page.shareFiles(mapOf(relPath to source))
        var savedAt: String? = null
        var failure: String? = null
        onFileProgressByJs(Page.callback { a -> println("progress: " + a[1] + " of " + a[2] + " bytes") })
        onFileCompleteByJs(Page.callback { a -> savedAt = a[1] as String })
        onFileErrorByJs(Page.callback { a -> failure = a[1] as String })

        // Port 0 lets the system pick a free port, which lanPort reports.
        val bound = bindUdpByJs(0)
        println("udp bound on port " + bound.lanPort)
        setAesKeyByJs(Page.sessionKey(5), "example-session")
        // The peer is this plugin's own UDP port, so every frame it sends comes back to itself.
        enableFileFastPathByJs("example-session", "example-device", "127.0.0.1", bound.lanPort)
        println("download started: " + startNativeDownloadByJs(relPath, source.name, false))
        // Callbacks arrive on the main Looper, so the Looper is pumped until either complete or
        // error has fired, for up to 120 s.
        Page.idleUntil(120000) { savedAt != null || failure != null }
        if (failure != null) println("download failed: $failure")
        val saved = savedAt
        if (saved != null) {
            println("complete: $saved")
            println("same bytes as the source: " + File(saved).readBytes().contentEquals(source.readBytes()))
        }

        // Stream the shared file from the peer (itself) through the local range server.
        var streamFile: String? = null
        onStreamFileReadyByJs(Page.callback { a -> streamFile = a[0] as String })
        // A non-empty relPath makes the peer, here the plugin itself, the source of the bytes, so
        // no onRangeNeed handler is registered.
        val server = startRangeServerByJs(source.length(), "video/mp4", source.name, relPath)
        println("range server: " + server.url)
        Page.idleUntil(60000) { streamFile != null }
        println("stream file ready: $streamFile")
        val first = Page.http("GET", server.url, "bytes=0-15")
        println("HTTP " + first.code + ", first bytes: " + first.body.joinToString(" ") { "%02x".format(it) })
        // The embedded player plays the stream URL (its LibVLC stand-in decodes nothing).
        val attached = attachPlayerByJs(server.url, 100, 300)
        println("player attached: $attached, playing: " + playerIsPlayingByJs())
        // The player is detached before the server it reads from is stopped, and UDP is closed
        // last.
        detachPlayerByJs()
        stopRangeServerByJs()
        closeUdpByJs()
    }
}
