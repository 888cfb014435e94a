package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.Socket
import java.nio.charset.Charset
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

var fpEnabled: Boolean = false

var fpRelay: Boolean = false

// WarmTail：预读文件尾部窗口的字节数
private val WARM_TAIL: Int = 256 * 1024

// 分段拉取时每次读取的字节数
private val FILL_CHUNK: Int = 180 * 1024

private var rangeFileSize: Number = 0

// Range 拉流是否在运行
private var rangeRunning: Boolean = false

// 尾窗缓存的起始偏移
private var streamCacheTailStart: Number = 0

// 头部缓存的结束偏移
private var streamCacheHeadEnd: Number = 0

// 尾窗缓存内容
private var streamCacheTail: ByteArray? = null

// 从 MP4 头解析出的时长（秒）
var streamDurationSec: Number = 0

val utf8: Charset = Charset.forName("UTF-8")

var fpSessionId: String = "";

var fpDeviceId: String = "";

var fpPeerIp: String = "";

var fpPeerPort: Number = 0;

// 最近一次入站数据报的对端地址
var lastDatagramPeerIp: String = "";

var lastDatagramPeerPort: Number = 0;

// 接收端下载作业表
val jobsByRel: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap<String, DlJob>();

// 按 fileId 索引的下载作业
val jobsByFileId: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap<String, DlJob>();

// 作业建立前先到达的分块，按 fileId 暂存
val earlyChunksByFileId: ConcurrentHashMap<String, UTSArray<EarlyChunk>> = ConcurrentHashMap<String, UTSArray<EarlyChunk>>();

var fileProgressCb: ((fileId: String, seq: Number, total: Number, relPath: String) -> Unit)? = null

var fileCompleteCb: ((fileId: String, relPath: String, sha256: String) -> Unit)? = null

var fileErrorCb: ((fileId: String, relPath: String, error: String) -> Unit)? = null

var fileSendUdpCb: ((peerIp: String, peerPort: Number, headerJson: String) -> Unit)? = null

var fileRelayCb: ((jsonFrame: String) -> Unit)? = null

var fileMetaReqCb: ((fileId: String, relPath: String, requestLength: Number) -> Unit)? = null

var fileMetaRespCb: ((fileId: String, headerB64: String, durationSec: Number) -> Unit)? = null

var fileAckCb: ((fileId: String, receivedBytes: Number, syncReq: Boolean) -> Unit)? = null

// 当前活动的管道客户端套接字
private var activePipeClient: Socket? = null

// close：先 shutdownOutput 让接收端 read 空返，再关套接字；空指针/异常静默忽略。
fun closeActivePipeClient() {
	val c: Socket = activePipeClient ?: return
	// The field is cleared before closing, so a second call returns at once.
	activePipeClient = null
	try {
		c.shutdownOutput()
	} catch (_: Throwable) {}
	safeCloseSocket(c)
}

// DlJob map key format: sessionId + "\n" + rel_path
fun dlJobKey(sessionId: String, relPath: String): String {
	// Example: ("s1", "a/b.mp4") gives "s1\na/b.mp4".
	return (sessionId + "\n") + relPath
}

fun onFileProgress(callback: (fileId: String, seq: Number, total: Number, relPath: String) -> Unit) {
	fileProgressCb = callback
}

fun onFileComplete(callback: (fileId: String, relPath: String, sha256: String) -> Unit) {
	fileCompleteCb = callback
}

fun onFileError(callback: (fileId: String, relPath: String, error: String) -> Unit) {
	fileErrorCb = callback
}

fun onFilePlaneSendUdp(callback: (peerIp: String, peerPort: Number, headerJson: String) -> Unit) {
	fileSendUdpCb = callback
}

fun onFilePlaneRelay(callback: (jsonFrame: String) -> Unit) {
	fileRelayCb = callback
}

fun setFilePlaneRelay(enabled: Boolean): Unit {
	fpRelay = enabled
}

fun onFileMetaReq(callback: (fileId: String, relPath: String, requestLength: Number) -> Unit) {
	fileMetaReqCb = callback
}

fun onFileMetaResp(callback: (fileId: String, headerB64: String, durationSec: Number) -> Unit) {
	fileMetaRespCb = callback
}

fun onFileAck(callback: (fileId: String, receivedBytes: Number, syncReq: Boolean) -> Unit) {
	fileAckCb = callback
}

/**
 * IP and port are updated independently; an empty IP or a port <= 0 keeps the current value.
 */
fun updateFileFastPathPeer(peerIp: String, peerPort: Number) {
	if (peerIp.length > 0) {
		fpPeerIp = peerIp
		lastDatagramPeerIp = peerIp
	}
	if (peerPort > 0) {
		fpPeerPort = peerPort
		lastDatagramPeerPort = peerPort
	}
}

fun enableFileFastPath(sessionId: String, deviceId: String, peerIp: String, peerPort: Number) {
	// 已为同一 sessionId 开启时只刷新对端，不重置最近入站对端记录。
	val idempotent = fpEnabled && fpSessionId.length > 0 && fpSessionId == sessionId
	fpSessionId = sessionId
	fpDeviceId = deviceId
	if (!idempotent) {
		if (peerIp.length > 0 && peerPort > 0) {
			fpPeerIp = peerIp
			fpPeerPort = peerPort
			lastDatagramPeerIp = peerIp
			lastDatagramPeerPort = peerPort
		} else {
			// A new session without a full peer clears the last datagram peer but keeps the old
			// fpPeerIp/fpPeerPort.
			lastDatagramPeerIp = ""
			lastDatagramPeerPort = 0
		}
	} else {
		if (peerIp.length > 0 && peerPort > 0) {
			fpPeerIp = peerIp
			fpPeerPort = peerPort
		}
	}
	fpEnabled = true
}

fun disableFileFastPath(): Unit {
	fpEnabled = false
	fpRelay = false
	downloadTempByRel.clear()
	cancelledRelPaths.clear()
	try {
		// Iterates a snapshot of the keys so the map can change during the loop; a failure stops
		// the aborts, but the maps are still cleared below.
		val keys = Collections.list<String>(jobsByRel.keys())
		for (k in keys) {
			val job = jobsByRel.get(k) ?: continue
			abortDlJob(job)
		}
	} catch (_: Throwable) {}
	jobsByRel.clear()
	jobsByFileId.clear()
	earlyChunksByFileId.clear()
	cancelAllShareUploads()
}

fun isFileFastPathEnabled(): Boolean {
	return fpEnabled
}

// 上传发送窗口
val UPLOAD_SEND_WINDOW: Number = 3

// 等待 ACK 的时长（毫秒）
val UPLOAD_ACK_WAIT_MS: Int = 18

// 单次突发发送的上限
val UPLOAD_MAX_BURST: Int = 1

val downloadTempByRel: ConcurrentHashMap<String, String> = ConcurrentHashMap<String, String>()

val cancelledRelPaths: ConcurrentHashMap<String, String> = ConcurrentHashMap<String, String>()

val pausedAbsByRel: ConcurrentHashMap<String, String> = ConcurrentHashMap<String, String>()

/**
 * Fetches the last WARM_TAIL bytes, never reaching below streamCacheHeadEnd. Example: a
 * 10,000,000-byte file with head end 65,536 gives tailFrom 9,737,856 and two pulls of 184,320 and
 * 77,824 bytes. With head end 9,900,000 only 100,000 bytes are read.
 */
fun warmTailChunked() {
	if (rangeFileSize <= streamCacheHeadEnd) {
		return
	}
	var want: Number = WARM_TAIL
	val tailCap = rangeFileSize - streamCacheHeadEnd
	if (want > tailCap) want = tailCap
	var tailFrom = rangeFileSize - want
	if (tailFrom < streamCacheHeadEnd) {
		tailFrom = streamCacheHeadEnd
		want = rangeFileSize - tailFrom
	}
	if (want <= 0) return
	val chunk: Number = FILL_CHUNK
	val deadline = System.currentTimeMillis() + 5000
	val buf = ByteArray(want.toInt())
	var got: Number = 0
	var pos = tailFrom
	// Stops on range shutdown, file end, a full window, or 5 s total, so the cached tail can be
	// shorter than planned.
	while (rangeRunning && pos < rangeFileSize && got < want && System.currentTimeMillis() < deadline) {
		var curLen: Number = chunk
		if (curLen > rangeFileSize - pos) curLen = rangeFileSize - pos
		val reply = nativePullRange(pos, curLen)
		if (reply == null || !reply.ok) break
		val chunkData = reply!!.data
		val n = chunkData?.size ?: 0
		if (n <= 0) break
		val b = chunkData!!
		writeStreamAt(pos, b)
		val g = got.toInt()
		// Bytes past the buffer are still written to the stream, but not into the tail cache.
		if (g + n <= buf.size) System.arraycopy(b, 0, buf, g, n)
		got += n
		pos += n
		// WarmTail 体内是完整 MP4 头时顺手露出时长（不额外读 IO）
		val dur = tryParseMp4Duration(b)
		if (dur > 0) streamDurationSec = dur
	}
	if (got > 0) {
		// Trims the buffer so the cached tail holds only the bytes actually pulled.
		val tail = if (numberEquals(got, want)) buf else buf.copyOf(got.toInt())
		streamCacheTail = tail
		streamCacheTailStart = tailFrom
	}
}

// 读取 HTTP 请求头，直到空行为止（最多 64 行）
fun readHttpRequest(client: Socket): String {
	val stream = client.getInputStream()
	val reader = BufferedReader(InputStreamReader(stream, utf8))
	var head = ""
	var lineCount = 0
	// The returned text includes the blank terminating line. It ends early at end of stream or
	// after 64 lines.
	while (lineCount < 64) {
		val line = reader.readLine() ?: break
		head += line + "\n"
		lineCount += 1
		if (line.trim().isEmpty()) {
			break
		}
	}
	return head
}

fun writeText(client: Socket, text: String) {
	val stream = client.getOutputStream()
	stream.write(text.toByteArray(utf8))
	stream.flush()
}

// Integer decimal string suitable for Range headers from Number-typed parameters.
fun httpIntStr(v: Number): String {
	// Drops any fraction, so 1024.0 becomes "1024" rather than "1024.0".
	return v.toLong().toString()
}

fun rangePullKey(rel: String, offset: Number, length: Number): String {
	// Example: ("a.mp4", 0, 4096) gives "a.mp4|0|4096".
	return ((((rel + "|") + httpIntStr(offset)) + "|") + httpIntStr(length))
}

fun safeCloseSocket(client: Socket) {
	try {
		client.close()
	} catch (_: Throwable) {}
}

val uploadsByFileId: ConcurrentHashMap<String, NativeUpload> = ConcurrentHashMap<String, NativeUpload>();
