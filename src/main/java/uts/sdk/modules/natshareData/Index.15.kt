package uts.sdk.modules.natshareData

import android.util.Base64
import io.dcloud.uts.*
import io.dcloud.uts.UTSAndroid
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

// This file shows one part of a larger set of top-level declarations for the native share
// download handling. This part covers incoming chunk handling, download acknowledgements,
// progress and completion events, and the signal polling helpers. The members it relies on
// but does not declare here are:
// val utf8: Charset
// val jobsByRel: ConcurrentHashMap<String, DlJob>
// val jobsByFileId: ConcurrentHashMap<String, DlJob>
// val ACK_FLUSH_BYTES: Int
// val NSF_ACK: Int
// fun resolveAesKey(sessionId: String): ByteArray?
// fun hasAesKey(): Boolean
// fun bytesToUtf8(bytes: ByteArray): String
// fun aesDecryptUtf8(packedB64: String): String
// fun dlJobKey(sessionId: String, relPath: String): String
// fun cancelNativeDownload(relPath: String)
// fun isNsf1(raw: ByteArray): Boolean
// fun sendNsf1(type: Int, plain: ByteArray, toIp: String, toPort: Number, sessionId: String)
// fun encodeAckPlain(fileId: String, ackOffset: Number, done: Boolean): ByteArray
// fun peerSendIp(): String
// fun peerSendPort(): Number
// fun handleNsf1Packet(raw: ByteArray, fromIp: String, fromPort: Number): Boolean

val B64_NO_WRAP = 0x00000002

// ── 下载任务 ──

class DlJob(
	val sessionId: String,
	val fileId: String,
	val relPath: String,
	val absPath: String,
	val size: Number,
	var fos: FileOutputStream?,
	start: Number,
) {
	/**
	 * This is the count of contiguous bytes written from the start, which is also the next offset
	 * expected.
	 */
	var received: Number = start
	var pending: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()
	var ackPending: Boolean = false
	var ackDone: Boolean = false
	var lastAcked: Number = start

	var lastAckFlushAt: Number = start
	var peerIp: String = ""

	var peerPort: Number = 0
	var cancelled: Boolean = false
	var lastProgressMs: Number = 0
}

// ── 回调 ──

var fileProgressCb: ((relPath: String, received: Number, size: Number, sessionId: String) -> Unit)? = null
var fileErrorCb: ((relPath: String, error: String, sessionId: String) -> Unit)? = null
var fileCompleteCb: ((relPath: String, absolutePath: String, sessionId: String) -> Unit)? = null

// ── FastPath 下行 ──

var fpEnabled: Boolean = false

fun tryHandleDatagramRaw(raw: ByteArray, fromIp: String, fromPort: Number): Boolean {
	if (!fpEnabled || !hasAesKey()) return false;
	try {
		if (isNsf1(raw)) return handleNsf1Packet(raw, fromIp, fromPort);
		val text = bytesToUtf8(raw);
		if (text.indexOf("FILE_CHUNK") < 0) return false;
		val root = JSONObject(text);
		if (root.optString("type", "") != "FILE_CHUNK") return false;
		val sessionId = root.optString("sessionId", "");
		// A packet naming a session with no key is left for other handlers.
		if (sessionId.length > 0 && resolveAesKey(sessionId) == null) return false;
		if (!root.optBoolean("enc", false)) return false;
		val payload = root.optString("payload", "");
		if (payload.length === 0) return false;
		val plain = aesDecryptUtf8(payload);
		val inner = JSONObject(plain);
		val fileId = inner.optString("fileId", "");
		// A decrypted chunk for an unknown or finished fileId is still reported as handled, so it
		// is dropped quietly.
		val job = jobsByFileId[fileId] ?: return true;
		handleNativeChunk(job, inner, fromIp, fromPort);
		return true;
	} catch (_: Throwable) {
		// Parse or decrypt failures return false rather than throwing, so the datagram falls
		// through to other handling.
		return false;
	}
}

fun tryHandleDatagramB64(dataB64: String, fromIp: String, fromPort: Number): Boolean {
	try {
		val raw = Base64.decode(dataB64, B64_NO_WRAP);
		return tryHandleDatagramRaw(raw, fromIp, fromPort);
	} catch (_: Throwable) {
		return false;
	}
}

fun applyFileChunkB64(fileId: String, offset: Number, dataB64: String, fromIp: String, fromPort: Number): Boolean {
	if (!fpEnabled) return false;
	val job = jobsByFileId[fileId] ?: return false;
	try {
		val inner = JSONObject();
		inner.put("fileId", fileId);
		inner.put("offset", offset + 0.0);
		inner.put("data", dataB64);
		handleNativeChunk(job, inner, fromIp, fromPort);
		return true;
	} catch (_: Throwable) {
		return false;
	}
}

fun handleNativeChunk(job: DlJob, inner: JSONObject, fromIp: String, fromPort: Number) {
	val dataB64 = inner.optString("data", "");
	val offset = inner.optDouble("offset", 0.0);
	var payload = ByteArray(0);
	if (dataB64.length > 0) payload = Base64.decode(dataB64, B64_NO_WRAP);
	handleNativeChunkBytes(job, offset, payload, inner.optBoolean("last", false), fromIp, fromPort)
}

fun maybeSendAck(job: DlJob, force: Boolean) {
	// This only marks an ack as due, and marks it done once the file is complete. Sending happens
	// in flushPendingDownloadAcks.
	job.ackPending = true;
	val isDone = job.size > 0 && job.received >= job.size;
	if (force || isDone) {
		if (isDone) job.ackDone = true
	}
}

fun flushPendingDownloadAcks(fromIp: String, fromPort: Number) {
	// The keys are copied first so other threads can add or remove jobs during the loop. Every job
	// with an ack waiting is sent, not just the caller's.
	for (fileId in Collections.list(jobsByFileId.keys())) {
		val job = jobsByFileId[fileId] ?: continue;
		if (!job.ackPending) continue;
		val done = job.ackDone;
		val ip = if (job.peerIp.length > 0) job.peerIp else fromIp;
		val port = if (job.peerPort > 0) job.peerPort else fromPort;
		sendNativeAck(job.fileId, job.received, done, ip, port, job.sessionId);
		job.ackPending = false;
		job.ackDone = false;
		job.lastAcked = job.received;
		job.lastAckFlushAt = job.received;
	}
}

fun flushAllPendingDownloadAcks() {
	flushPendingDownloadAcks(peerSendIp(), peerSendPort())
}

fun flushPendingDownloadAcksAll() {
	flushAllPendingDownloadAcks()
}

fun maybeFlushDownloadAck(job: DlJob, fromIp: String, fromPort: Number, force: Boolean) {
	val isDone = job.size > 0 && job.received >= job.size;
	if (!force && !isDone) {
		// The first flush after data arrives happens at once; later ones only per ACK_FLUSH_BYTES block
		if (!numberEquals(job.lastAckFlushAt, 0) || job.received <= 0) {
			val nowMb = job.received / ACK_FLUSH_BYTES;
			val lastMb = job.lastAckFlushAt / ACK_FLUSH_BYTES;
			if (nowMb <= lastMb) return;
		}
	}
	flushPendingDownloadAcks(fromIp, fromPort);
	if (!force) job.lastAckFlushAt = job.received
}

fun handleNativeChunkBytes(job: DlJob, offset: Number, data: ByteArray, last: Boolean, fromIp: String, fromPort: Number) {
	// The endpoint is stored only when valid, so later flushes called with an empty endpoint still
	// reach the sender.
	if (fromIp.length > 0 && fromPort > 0) {
		job.peerIp = fromIp;
		job.peerPort = fromPort;
	}
	if (job.cancelled) {
		maybeSendAck(job, true);
		flushPendingDownloadAcks(fromIp, fromPort);
		return;
	}
	// The chunk has already been written. Nothing is written again, but the current offset is
	// re-acked so the peer can move on.
	if (offset < job.received) {
		maybeSendAck(job, true);
		flushPendingDownloadAcks(fromIp, fromPort);
		return;
	}
	// A chunk past the gap is buffered only if it ends within the file size, its offset is not
	// already buffered, and the total buffered stays within the file size. The peer is then acked
	// with the unchanged received offset so it can see the gap.
	if (!numberEquals(offset, job.received)) {
		if (offset > job.received) {
			if (job.size > 0 && offset + data.size <= job.size) {
				// This key must be formatted the same way as the lookup key built from received
				// after each write, or buffered chunks are never drained.
				val key = "" + offset.toString(10);
				if (!job.pending.containsKey(key) && job.received + pendingBytes(job) + data.size <= job.size) job.pending.put(key, data)
			}
		}
		maybeSendAck(job, true);
		flushPendingDownloadAcks(fromIp, fromPort);
		return;
	}
	var cur: ByteArray? = data;
	do {
		val chunkData = cur!!;
		if (job.fos != null && chunkData.size > 0) {
			try {
				job.fos!!.write(chunkData)
			} catch (_: Throwable) {
				val relPath = job.relPath;
				val sessionId = job.sessionId;
				// Values are copied before the async call because the callback runs later on the
				// main thread.
				UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
					fileErrorCb?.invoke(relPath, "write fail", sessionId);
					return;
				});
				cancelNativeDownload(job.relPath);
				return
			}
		}
		job.received = job.received + chunkData.size;
		val nextKey = "" + job.received.toString(10);
		// This drains buffered chunks that now follow on. For example, with received at 0 and
		// "1024" buffered with 512 bytes, a 1024-byte chunk at 0 brings received to 1024, then the
		// buffered chunk brings it to 1536.
		cur = job.pending.remove(nextKey)
	} while (cur != null);
	val isDone = last || job.size > 0 && job.received >= job.size;
	maybeSendAck(job, isDone);
	maybeFlushDownloadAck(job, fromIp, fromPort, isDone);
	emitFileProgress(job);
	if (isDone) finishNativeJob(job)
}

private fun pendingBytes(job: DlJob): Int {
	var total = 0;
	for (v in job.pending.values) total += v.size;
	return total
}

fun finishNativeJob(job: DlJob) {
	val relPath = job.relPath;
	val absPath = job.absPath;
	val sessionId = job.sessionId;
	val received = job.received;
	val size = job.size;
	try {
		if (job.fos != null) {
			job.fos!!.flush();
			job.fos!!.close()
		}
	} catch (_: Throwable) {
	}
	job.fos = null;
	// Removing the job before the callbacks means late chunks no longer find it.
	jobsByRel.remove(dlJobKey(job.sessionId, job.relPath));
	if (job.fileId.length > 0) jobsByFileId.remove(job.fileId)
	// A size of 0 or less means the size is unknown, and any amount received is accepted.
	val ok = absPath.length > 0 && (size <= 0 || received + 0.0 >= size);
	if (ok) {
		UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
			fileCompleteCb?.invoke(relPath, absPath, sessionId);
			return;
		})
	} else {
		UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
			fileErrorCb?.invoke(relPath, "文件未写入 Download/NatShare", sessionId);
			return;
		})
	}
}

fun emitFileProgress(job: DlJob) {
	val now = System.currentTimeMillis();
	// Progress is sent at most every 200 ms, but the final update always goes out. The first
	// update is immediate because lastProgressMs starts at 0.
	if (job.size > 0 && job.received >= job.size || now - job.lastProgressMs >= 200) {
		job.lastProgressMs = now;
		val relPath = job.relPath;
		val received = job.received;
		val size = job.size;
		val sessionId = job.sessionId;
		UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
			fileProgressCb?.invoke(relPath, received, size, sessionId);
			return;
		})
	}
}

fun sendNativeAck(fileId: String, ackOffset: Number, done: Boolean, fromIp: String, fromPort: Number, sessionId: String) {
	sendNsf1(NSF_ACK, encodeAckPlain(fileId, ackOffset, done), fromIp, fromPort, sessionId)
}

// ── FastPath Poll ──

class SignalPollOnceResult(
	val ok: Boolean,
	val arrayJson: String,
	val errMsg: String,
)

var signalPollRunning: Boolean = false
var signalPollGen: Int = 0
var signalBaseUrl: String = ""
var signalToken: String = ""
var signalWaitMs: Int = 0

fun trimBaseUrl(url: String): String {
	var u = url;
	while (u.endsWith("/")) u = u.substring(0, u.length - 1);
	return u
}

/** 读取 HTTP 响应体（4xx/5xx 时 getInputStream 会抛异常，放 catch 里读 errorStream） */
fun readHttpBody(conn: HttpURLConnection): String {
	var stream: InputStream? = null;
	try {
		stream = conn.inputStream
	} catch (_: Throwable) {
		stream = conn.errorStream
	}
	if (stream == null) return "";
	val buf = ByteArrayOutputStream();
	val tmp = ByteArray(4096);
	while (true) {
		val n = stream.read(tmp);
		if (n <= 0) break;
		buf.write(tmp, 0, n)
	}
	return String(buf.toByteArray(), utf8)
}

/** 阻塞拉取一次长轮询（须在工作线程调用） */

fun signalPollOnce(baseUrl: String, token: String, waitMs: Int): SignalPollOnceResult {
	val url = baseUrl + "/api/signal/poll?waitMs=" + waitMs;
	var conn: HttpURLConnection? = null;
	try {
		val u = URL(url);
		conn = u.openConnection() as HttpURLConnection;
		conn.requestMethod = "GET";
		conn.setRequestProperty("Accept", "application/json");
		if (token.length > 0) conn.setRequestProperty("Authorization", "Bearer " + token);
		conn.connectTimeout = 15000;
		// The server may hold the request for waitMs, so the read timeout is waitMs plus 15 s to
		// avoid cutting off a normal long poll.
		conn.readTimeout = waitMs + 15000;
		val code = conn.responseCode;
		val text = readHttpBody(conn);
		if (code < 200 || code >= 300) {
			var err = "HTTP " + code;
			// The body is appended only when it is shorter than 300 characters, to keep the
			// message short.
			if (text.length > 0 && text.length < 300) err = err + " " + text;
			return SignalPollOnceResult(false, "[]", err);
		}
		if (text.trim().toString().length === 0) {
			return SignalPollOnceResult(false, "[]", "空响应");
		}
		val root = JSONObject(text);
		val c = root.optInt("code", -1);
		if (c !== 0) {
			return SignalPollOnceResult(false, "[]", root.optString("message", "api error"));
		}
		val data = root.opt("data");
		var arr = "[]";
		// A single value is wrapped so callers always receive a JSON array string. A missing value
		// gives "[]".
		if (data is JSONArray) {
			arr = data.toString()
		} else if (data != null) {
			arr = "[" + data.toString(10) + "]"
		}
		return SignalPollOnceResult(true, arr, "")
	} catch (e: Throwable) {
		return SignalPollOnceResult(false, "[]", "" + e)
	} finally {
		try {
			conn?.disconnect()
		} catch (_: Throwable) {
		}
	}
}

var signalPollBatchCb: ((arrayJson: String) -> Unit)? = null
var signalPollErrorCb: ((err: String) -> Unit)? = null
