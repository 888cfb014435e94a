// Stand-in for the app's signal server, which is not to be had here: the two calls the plug-in
// makes (the signal long-poll and the device heartbeat) on 127.0.0.1, plus the one thing another
// device does, queueing an event for a token. Built on the JDK's com.sun.net.httpserver.
package natshare.signal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class SignalServer(tokens: Collection<String>) {
    private val queues = ConcurrentHashMap<String, LinkedBlockingQueue<String>>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Tokens of the heartbeats received, in order. */
    val heartbeats = CopyOnWriteArrayList<String>()

    /** The waitMs of each poll received, in order. */
    val pollWaits = CopyOnWriteArrayList<Int>()

    val baseUrl: String
        get() = "http://127.0.0.1:" + server.address.port

    init {
        for (t in tokens) queues[t] = LinkedBlockingQueue()
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/api/signal/poll") { ex -> poll(ex) }
        server.createContext("/api/devices/heartbeat") { ex -> heartbeat(ex) }
        server.start()
    }

    /** Another device sends an event (a JSON value) to the device holding this token. */
    fun send(token: String, eventJson: String) {
        queues[token]?.add(eventJson)
    }

    fun stop() {
        server.stop(0)
        (server.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private fun tokenOf(ex: HttpExchange): String? {
        val auth = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!auth.startsWith("Bearer ")) return null
        val token = auth.substring(7)
        return if (queues.containsKey(token)) token else null
    }

    private fun poll(ex: HttpExchange) {
        val q = ex.requestURI.query ?: ""
        val wait = Regex("(?:^|&)waitMs=(\\d+)").find(q)?.groupValues?.get(1)?.toInt() ?: 0
        pollWaits.add(wait)
        val token = tokenOf(ex) ?: return answer(ex, 401, "{\"code\":401,\"message\":\"bad token\"}")
        val queue = queues[token]!!
        val events = ArrayList<String>()
        val first = queue.poll(wait.toLong(), TimeUnit.MILLISECONDS)
        if (first != null) {
            events.add(first)
            queue.drainTo(events)
        }
        answer(ex, 200, "{\"code\":0,\"data\":[" + events.joinToString(",") + "]}")
    }

    private fun heartbeat(ex: HttpExchange) {
        ex.requestBody.readBytes()
        if (ex.requestMethod != "POST") return answer(ex, 405, "")
        val token = tokenOf(ex) ?: return answer(ex, 401, "{\"code\":401,\"message\":\"bad token\"}")
        heartbeats.add(token)
        answer(ex, 200, "{\"code\":0}")
    }

    private fun answer(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        ex.close()
    }
}
