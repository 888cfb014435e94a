package uts.sdk.modules.natshareData

import android.util.Base64
import java.io.File
import java.util.Random
import natshare.example.Page

/** What every test leaves behind: no socket, no fast path, no keys, no server. */
fun resetPlugin() {
    stopSignalPollByJs()
    setLinkAwakeByJs(false)
    clearKeepAlivePeerByJs("")
    configureSignalPollByJs("", "")
    closeUdpByJs()
    setFilePlaneRelayByJs(false)
    disableFileFastPathByJs()
    stopRangeServerByJs()
    clearAesKeyByJs()
    // The page has no call that takes its range source back; a test that needs none clears it.
    val cb = Class.forName("uts.sdk.modules.natshareData.IndexKt").getDeclaredField("rangeNeedCb")
    cb.isAccessible = true
    cb.set(null, null)
}

/** Binds UDP on an ephemeral port, sets the session key and makes this process its own peer. */
fun fastPathToSelf(sessionId: String): Int {
    val port = bindUdpByJs(0).lanPort.toInt()
    setAesKeyByJs(Page.sessionKey(9), sessionId)
    enableFileFastPathByJs(sessionId, "dev-" + sessionId, "127.0.0.1", port)
    return port
}

fun randomFile(dir: File, name: String, size: Int): File {
    val bytes = ByteArray(size)
    Random(size.toLong()).nextBytes(bytes)
    val f = File(dir, name)
    f.writeBytes(bytes)
    return f
}

fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

/** Threads now running the named loop of the plug-in. */
fun loopThreads(loop: String): Int {
    Thread.sleep(300)
    return Thread.getAllStackTraces().values.count { st -> st.any { it.methodName.contains(loop) } }
}
