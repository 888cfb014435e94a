/*
 * Tests long polling of the signal server. Events queued for a token reach onSignalPollBatch as
 * JSON array text, and polling stops when told to. A refused token or an empty 200 answer reaches
 * onSignalPollError, and the requested wait is clamped.
 */
package uts.sdk.modules.natshareData

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import natshare.example.Page
import natshare.signal.SignalServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalPollTest {
    private val server = SignalServer(listOf("tok-a"))
    private val batches = ArrayList<String>()
    private val errors = ArrayList<String>()

    private fun listen() {
        onSignalPollBatchByJs(Page.callback { a -> batches.add(a[0] as String) })
        onSignalPollErrorByJs(Page.callback { a -> errors.add(a[0] as String) })
    }

    @After
    fun tearDown() {
        resetPlugin()
        server.stop()
    }

    @Test
    fun queuedEventsArriveInBatchesUntilStopped() {
        listen()
        // The trailing slash on the base URL must not break the poll path.
        configureSignalPollByJs(server.baseUrl + "/", "tok-a")
        startSignalPollByJs(400)
        server.send("tok-a", "{\"type\":\"offer\",\"n\":1}")
        assertTrue(Page.idleUntil(5000) { batches.any { it.contains("offer") } })
        // A poll can return [] when nothing was queued, so the first non-empty batch is the one
        // compared.
        assertEquals("[{\"type\":\"offer\",\"n\":1}]", batches.first { it != "[]" })
        server.send("tok-a", "{\"type\":\"chat\"}")
        assertTrue(Page.idleUntil(5000) { batches.any { it.contains("chat") } })
        stopSignalPollByJs()
        // 800 ms lets a poll already in flight, with its 400 ms wait, finish before the count is
        // taken; the late event must then add no batch.
        Page.idleUntil(800) { false }
        val seen = batches.size
        server.send("tok-a", "{\"type\":\"late\"}")
        Page.idleUntil(1200) { false }
        assertEquals(seen, batches.size)
        assertTrue(errors.isEmpty())
    }

    @Test
    fun refusedTokenAndEmptyAnswerAreErrors() {
        listen()
        configureSignalPollByJs(server.baseUrl, "tok-unknown")
        startSignalPollByJs(45000)
        assertTrue(Page.idleUntil(5000) { errors.isNotEmpty() })
        assertTrue(errors[0], errors[0].startsWith("HTTP 401 "))
        stopSignalPollByJs()
        startSignalPollByJs(-5)
        Page.idleUntil(5000) { server.pollWaits.size >= 2 }
        stopSignalPollByJs()
        // The waits the server saw: 45000 was lowered to 30000 and -5 was raised to 0.
        assertEquals(listOf(30000, 0), server.pollWaits.take(2))

        // A server that answers 200 with nothing is an error too.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 in sendResponseHeaders sends 200 with no body at all.
        empty.createContext("/") { ex -> ex.sendResponseHeaders(200, -1); ex.close() }
        empty.start()
        try {
            errors.clear()
            configureSignalPollByJs("http://127.0.0.1:" + empty.address.port, "tok-a")
            startSignalPollByJs(0)
            assertTrue(Page.idleUntil(5000) { errors.isNotEmpty() })
            assertEquals("空响应", errors[0])
        } finally {
            stopSignalPollByJs()
            empty.stop(0)
        }
    }
}
