package uts.sdk.modules.natshareData

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.plus
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.nio.charset.Charset
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

val B64_NO_WRAP: Int = Base64.NO_WRAP
val utf8: Charset = Charsets.UTF_8

var keepGen: Int = 0
var keepLoopOn: Boolean = false
var linkHeld: Boolean = false
var linkWake: PowerManager.WakeLock? = null
var linkWifi: WifiManager.WifiLock? = null
private var udpSocket: DatagramSocket? = null

/** sessionId → 对端信息 JSON（deviceId / ip / port），供保活 ping 使用 */
val keepPeers = ConcurrentHashMap<String, String>()

private var signalPollBatchCb: ((String) -> Unit)? = null
private var signalPollErrorCb: ((String) -> Unit)? = null
private var signalPollGen = 0
private var signalPollRunning = false
private var signalBaseUrl = ""
private var signalToken = ""
private var signalWaitMs = 22000

fun deliverSignalBatchToJs(eventsJson: String) {
    UTSAndroid.getDispatcher("main").async {
        signalPollBatchCb?.invoke(eventsJson)
    }
}

fun deliverSignalErrorToJs(error: String) {
    UTSAndroid.getDispatcher("main").async {
        signalPollErrorCb?.invoke(error)
    }
}

fun signalPollLoop(gen: Int) {
    // Each loop keeps the generation it was started with and runs only while that generation is
    // current. A restart or stop therefore retires older loops without joining them.
    while (gen == signalPollGen && signalPollRunning && signalBaseUrl.isNotEmpty() && signalToken.isNotEmpty()) {
        val r = signalPollOnce(signalBaseUrl, signalToken, signalWaitMs)
        // The generation is checked again after the blocking poll, so a poll that finishes after a
        // stop or restart delivers nothing to JS.
        if (gen != signalPollGen || !signalPollRunning) break
        if (r.ok) {
            deliverSignalBatchToJs(r.eventsJson)
        } else {
            deliverSignalErrorToJs(r.error)
            try {
                // Waiting 1.5 s after a failed poll keeps an unreachable server from being hit in
                // a tight loop.
                Thread.sleep(1500)
            } catch (_: Throwable) {
            }
        }
    }
}

/**
 * 配置 signal 长轮询（baseUrl + token）。
 * @param baseUrl signal 根地址
 */
fun configureSignalPoll(baseUrl: String, token: String) {
    signalBaseUrl = trimBaseUrl(baseUrl)
    signalToken = token
}

/**
 * 启动原生长轮询线程；事件经 onSignalPollBatch 回到 JS 分发层。
 * @param waitMs 单次服务器等待上限（毫秒，限制在 0..30000）
 */
fun startSignalPoll(waitMs: Number) {
    var w = waitMs.toInt()
    if (w < 0) { w = 0 }
    // Out-of-range values are clamped, not rejected: -5 becomes 0, 45000 becomes 30000.
    signalWaitMs = if (w > 30000) { 30000 } else { w }
    signalPollGen += 1
    val g = signalPollGen
    signalPollRunning = true
    UTSAndroid.getDispatcher("io").async {
        signalPollLoop(g)
    }
}

/** 停止长轮询（递增 gen，线程退出） */
fun stopSignalPoll() {
    // A loop already blocked in a poll exits only when that poll returns, which can take up to
    // signalWaitMs.
    signalPollGen += 1
    signalPollRunning = false
}

fun onSignalPollBatch(callback: (eventsJson: String) -> Unit) {
    signalPollBatchCb = callback
}

fun onSignalPollError(callback: (error: String) -> Unit) {
    signalPollErrorCb = callback
}

fun setKeepAlivePeer(sessionId: String, deviceId: String, ip: String, port: Number) {
    // Entries with an empty session, empty ip or a port of zero or less are silently ignored.
    if (sessionId.isEmpty() || ip.isEmpty() || port <= 0) return
    val m = JSONObject()
    m.put("deviceId", deviceId)
    m.put("ip", ip)
    // Adding 0.0 stores the port as a double, and sendKeepPings reads it back with optDouble then
    // toInt.
    m.put("port", port + 0.0)
    keepPeers[sessionId] = m.toString()
}

fun clearKeepAlivePeer(sessionId: String) {
    // An empty sessionId clears every peer, not just one.
    if (sessionId.isEmpty()) {
        keepPeers.clear()
    } else {
        keepPeers.remove(sessionId)
    }
}

fun sendKeepPings() {
    val s = udpSocket ?: return
    // Iterating over a snapshot of the keys lets peers be set or cleared while pings are being
    // sent.
    for (sid in Collections.list(keepPeers.keys())) {
        val raw = keepPeers[sid]
        if (raw.isNullOrEmpty()) continue
        try {
            val m = JSONObject(raw)
            val ip = m.optString("ip", "")
            val did = m.optString("deviceId", "")
            val port = m.optDouble("port", 0.0).toInt()
            if (ip.isEmpty() || port <= 0) continue
            // A session with no AES key gets no ping, because pings are always sent encrypted.
            val key = resolveAesKey(sid) ?: continue
            val pt = "ping".toByteArray(utf8)
            val pack = aesEncryptRawWithKey(pt, key)
            val payload = Base64.encodeToString(pack, B64_NO_WRAP)
            val inner = JSONObject()
            inner.put("v", 1.0)
            inner.put("type", "HEARTBEAT")
            inner.put("sessionId", sid)
            inner.put("deviceId", did)
            inner.put("enc", true)
            inner.put("payload", payload)
            val bytes = inner.toString().toByteArray(utf8)
            // Errors for one peer are swallowed, so a bad address does not stop pings to the other
            // peers.
            s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), port))
        } catch (_: Throwable) {
        }
    }
}

fun postDeviceHeartbeat() {
    if (signalBaseUrl.isEmpty() || signalToken.isEmpty()) return
    var c: HttpURLConnection? = null
    try {
        c = URL("$signalBaseUrl/api/devices/heartbeat").openConnection() as HttpURLConnection
        c.apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $signalToken")
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            outputStream.write("{}".toByteArray(utf8))
        }
        // Reading the response code makes the request actually complete. The response body is
        // ignored.
        c.responseCode
    } catch (_: Throwable) {
    } finally {
        try {
            c?.disconnect()
        } catch (_: Throwable) {
        }
    }
}

fun acquireLinkLocks() {
    val app: Context = UTSAndroid.getAppContext() ?: return
    try {
        if (linkWake == null) {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            linkWake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "natshare:link")
            // With reference counting off, one release undoes any number of acquires.
            linkWake?.setReferenceCounted(false)
        }
        // If the lock could not be created, the null falls back to true and acquire is skipped.
        if (!(linkWake?.isHeld ?: true)) linkWake?.acquire()
    } catch (_: Throwable) {
    }
    try {
        if (linkWifi == null) {
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            linkWifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "natshare:wifi")
            linkWifi?.setReferenceCounted(false)
        }
        if (!(linkWifi?.isHeld ?: true)) linkWifi?.acquire()
    } catch (_: Throwable) {
    }
}

fun releaseLinkLocks() {
    try {
        if (linkWake?.isHeld ?: false) linkWake?.release()
    } catch (_: Throwable) {
    }
    try {
        if (linkWifi?.isHeld ?: false) linkWifi?.release()
    } catch (_: Throwable) {
    }
}

fun ensureKeepLoop() {
    // At most one keep-alive loop runs at a time. The flag is set before dispatching so a second
    // call returns at once.
    if (keepLoopOn) return
    keepLoopOn = true
    keepGen += 1
    val g = keepGen
    UTSAndroid.getDispatcher("io").async {
        // Clearing linkHeld stops the loop at its next check, which can be up to 5 s later.
        while (g == keepGen && linkHeld) {
            try {
                sendKeepPings()
                postDeviceHeartbeat()
            } catch (_: Throwable) {
            }
            try { Thread.sleep(5000) } catch (_: Throwable) {}
        }
        // Only the loop of the current generation may clear the flag.
        if (g == keepGen) keepLoopOn = false
    }
}

/**
 * 保持链路：原生唤醒锁 + Wi‑Fi 高性能锁 + 链路服务 + 5s UDP/心跳保活。
 */
fun setLinkAwake(on: Boolean) {
    if (on) {
        // linkHeld must be true before ensureKeepLoop starts, or the new loop would exit on its
        // first check.
        linkHeld = true
        acquireLinkLocks()
        ensureKeepLoop()
        startLinkService()
        // One ping and heartbeat are sent right away instead of waiting for the loop's first 5 s
        // interval.
        UTSAndroid.getDispatcher("io").async {
            try {
                sendKeepPings()
                postDeviceHeartbeat()
            } catch (_: Throwable) {
            }
        }
    } else {
        linkHeld = false
        stopLinkService()
        releaseLinkLocks()
    }
}

// ====================== 通知 ======================

fun showChatNotice(title: String, body: String) {
    postChatNotice(title, body)
}

fun clearChatNotices() {
    dropChatNotices()
}

// ====================== UDP 收发 ======================

fun getLocalIpByJs(): String {
    return getLocalIp()
}

fun isUdpBoundByJs(): Boolean {
    return isUdpBound()
}

fun bindUdpByJs(port: Number): UdpBindResult {
    return bindUdp(port)
}

fun sendUdpB64ByJs(ip: String, port: Number, dataB64: String) {
    sendUdpB64(ip, port, dataB64)
}

fun sendUdpByJs(ip: String, port: Number, data: UTSArray<Number>) {
    sendUdp(ip, port, data)
}

/** 首次调用时把 JS 回调包装为原生函数并缓存在 fnJS 上 */
fun onUdpByJs(callback: UTSCallback) {
    // The wrapper is cached so repeated registrations pass the same function instance to onUdp.
    if (callback.fnJS == null) {
        callback.fnJS = fun(packet: UdpPacket) {
            callback.invoke(packet)
        }
    }
    onUdp(callback.fnJS as (packet: UdpPacket) -> Unit)
}

fun closeUdpByJs() {
    closeUdp()
}

// ====================== 进程级 AES ======================

fun isNativeDataReadyByJs(): Boolean {
    return isNativeDataReady()
}

fun hasAesKeyByJs(): Boolean {
    return hasAesKey()
}

fun clearAesKeyByJs() {
    clearAesKey()
}

fun setAesKeyByJs(keyBytes: UTSArray<Number>, sessionId: String): Boolean {
    return setAesKey(keyBytes, sessionId)
}

fun aesSelfTestByJs(): Boolean {
    return aesSelfTest()
}

fun aesEncryptUtf8ByJs(plain: String): String {
    return aesEncryptUtf8(plain)
}

fun aesDecryptUtf8ByJs(packedB64: String): String {
    return aesDecryptUtf8(packedB64)
}

fun aesEncryptB64ByJs(plainB64: String): String {
    return aesEncryptB64(plainB64)
}

fun aesDecryptB64ByJs(packedB64: String): String {
    return aesDecryptB64(packedB64)
}

// ====================== 文件写入 / Range HTTP 服务器 ======================

fun openWriterByJs(absPath: String): WriterOpenResult {
    return openWriter(absPath)
}

fun appendWriterB64ByJs(writerId: String, dataB64: String): Number {
    return appendWriterB64(writerId, dataB64)
}

fun closeWriterByJs(writerId: String) {
    closeWriter(writerId)
}

fun abortWriterByJs(writerId: String) {
    abortWriter(writerId)
}

/** 首次调用时把 JS 回调包装为原生函数并缓存在 fnJS 上 */
fun onRangeNeedByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(reqId: String, offset: Number, length: Number) {
            callback.invoke(reqId, offset, length)
        }
    }
    onRangeNeed(callback.fnJS as (reqId: String, offset: Number, length: Number) -> Unit)
}

fun startRangeServerByJs(fileSize: Number, mime: String, fileName: String, relPath: String): RangeServerStartResult {
    return startRangeServer(fileSize, mime, fileName, relPath)
}

fun abortPeerFileTransfersByJs() {
    abortPeerFileTransfers()
}

fun noteStreamSeekIntentByJs(tSec: Number, durationSec: Number) {
    noteStreamSeekIntent(tSec, durationSec)
}
