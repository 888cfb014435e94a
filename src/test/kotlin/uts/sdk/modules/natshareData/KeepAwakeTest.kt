/*
 * Checks that waking the link holds a wake lock and a Wi-Fi lock, starts LinkService in the
 * foreground, and sends encrypted HEARTBEAT pings over UDP to the keep-alive peer as well as
 * heartbeats to the signal server. Turning it off releases both locks and stops the service. A
 * loopback DatagramSocket plays the peer, and a SignalServer accepting token tok-k plays the
 * server. No ping goes out when there is no peer, or no key for the peer's session.
 */
package uts.sdk.modules.natshareData

import android.app.Notification
import android.content.Intent
import android.net.wifi.WifiManager
import android.util.Base64
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import natshare.example.Page
import natshare.signal.SignalServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class KeepAwakeTest {
    private val server = SignalServer(listOf("tok-k"))
    /**
     * Bound to loopback on a free port; its localPort is given to setKeepAlivePeerByJs, and
     * tearDown closes it.
     */
    private val peer = DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    @After
    fun tearDown() {
        resetPlugin()
        peer.close()
        server.stop()
    }

    /**
     * Returns the next datagram parsed as JSON, or null if none arrives within timeoutMs.
     */
    private fun nextPing(timeoutMs: Int): JSONObject? {
        peer.soTimeout = timeoutMs
        val p = DatagramPacket(ByteArray(4096), 4096)
        return try {
            peer.receive(p)
            JSONObject(String(p.data, 0, p.length))
        } catch (e: SocketTimeoutException) {
            null
        }
    }

    /**
     * The top-level property linkWifi is read by reflection as a static field of IndexKt; if the
     * field is null, the cast throws.
     */
    private fun wifiLock(): WifiManager.WifiLock {
        val f = Class.forName("uts.sdk.modules.natshareData.IndexKt").getDeclaredField("linkWifi")
        f.isAccessible = true
        return f.get(null) as WifiManager.WifiLock
    }

    @Test
    fun linkStaysAwakeWithLocksServicePingsAndHeartbeats() {
        bindUdpByJs(0)
        setAesKeyByJs(Page.sessionKey(6), "ka")
        configureSignalPollByJs(server.baseUrl, "tok-k")
        setKeepAlivePeerByJs("ka", "peer-dev", "127.0.0.1", peer.localPort)
        setLinkAwakeByJs(true)

        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(wifiLock().isHeld)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started: Intent = app.nextStartedService
        assertEquals("uts.sdk.modules.natshareData.LinkService", started.component!!.className)
        // Robolectric only records a started service, so the test builds LinkService from the
        // recorded intent and drives create and startCommand to reach its foreground notification.
        val service = Robolectric.buildService(LinkService::class.java, started).create().startCommand(0, 1).get()
        val notice = shadowOf(service).lastForegroundNotification
        assertEquals("natshare.link", notice.channelId)
        assertTrue(notice.flags and Notification.FLAG_ONGOING_EVENT != 0)

        val ping = nextPing(3000)!!
        assertEquals("HEARTBEAT", ping.getString("type"))
        assertEquals("ka", ping.getString("sessionId"))
        assertEquals("peer-dev", ping.getString("deviceId"))
        // The payload decrypts to Base64 of the plaintext bytes, which decode to the text ping.
        val plain = Base64.decode(aesDecryptB64ByJs(ping.getString("payload")), Base64.NO_WRAP)
        assertEquals("ping", String(plain))
        assertTrue(Page.idleUntil(3000) { server.heartbeats.contains("tok-k") })

        setLinkAwakeByJs(false)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(wifiLock().isHeld)
        assertEquals("uts.sdk.modules.natshareData.LinkService", app.nextStoppedService.component!!.className)

        // Without the peer, waking the link again pings nobody.
        clearKeepAlivePeerByJs("ka")
        // Drains the pings still queued from the first wake until 100 ms pass quietly, so the null
        // below concerns the second wake alone.
        while (nextPing(100) != null) { }
        setLinkAwakeByJs(true)
        assertNull(nextPing(1000))
    }

    @Test
    fun peerWithoutKeyGetsNoPing() {
        bindUdpByJs(0)
        setKeepAlivePeerByJs("nokey", "d", "127.0.0.1", peer.localPort)
        setLinkAwakeByJs(true)
        assertNull(nextPing(1000))
    }
}
