package uts.sdk.modules.natshareData

import android.util.Base64
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.DatagramSocket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

private var fileRelayCb: ((String) -> Unit)? = null
private var fileSendUdpCb: ((ipv4: String, port: Number, dataB64: String) -> Unit)? = null

private var fpEnabled = false
private var fpRelay = false
private var udpSocket: DatagramSocket? = null
private val B64_NO_WRAP = Base64.NO_WRAP
private val utf8 = Charsets.UTF_8
private var fpSessionId = ""
private var fpDeviceId = ""
private var fpPeerIp = ""
private var fpPeerPort: Number = 0
private val uploadsByFileId = ConcurrentHashMap<String, NativeUpload>()

private val UPLOAD_SEND_WINDOW: Number = 1048576
private const val UPLOAD_ACK_WAIT_MS = 4000
private const val UPLOAD_MAX_BURST: Int = 16
private const val NSF_MAGIC0 = 0x4e
private const val NSF_MAGIC1 = 0x53
private const val NSF_MAGIC2 = 0x46
private const val NSF_MAGIC3 = 0x31
private const val NSF_VER = 0x01
private const val NSF_CHUNK = 0x02
private const val NSF_META = 0x03

fun strToBytes(s: String): ByteArray {
	return s.toByteArray(utf8)
}

/**
 * Eight bytes is the fixed prefix: four magic bytes, version, type and two reserved bytes.
 */
fun isNsf1(raw: ByteArray): Boolean {
	return raw.size >= 8
		&& u8At(raw, 0) == NSF_MAGIC0
		&& u8At(raw, 1) == NSF_MAGIC1
		&& u8At(raw, 2) == NSF_MAGIC2
		&& u8At(raw, 3) == NSF_MAGIC3
}

fun buildNsf1Frame(type: Int, sealed: ByteArray, sessionId: String): ByteArray {
	val sidBytes = strToBytes(if (sessionId.isNotEmpty()) sessionId else fpSessionId)
	val devBytes = strToBytes(fpDeviceId)
	// Layout: magic(4), version, type, two zero bytes, session id length, session id, device id
	// length, device id; e.g. a 2-byte session id and a 3-byte device id give 9 + 2 + 1 + 3 = 15
	// header bytes.
	val head = ByteArray(9 + sidBytes.size + 1 + devBytes.size)
	head[0] = u8(NSF_MAGIC0)
	head[1] = u8(NSF_MAGIC1)
	head[2] = u8(NSF_MAGIC2)
	head[3] = u8(NSF_MAGIC3)
	head[4] = u8(NSF_VER)
	head[5] = u8(type)
	head[6] = u8(0)
	head[7] = u8(0)
	head[8] = u8(sidBytes.size)
	System.arraycopy(sidBytes, 0, head, 9, sidBytes.size)
	var off = 9 + sidBytes.size
	head[off] = u8(devBytes.size)
	off += 1
	System.arraycopy(devBytes, 0, head, off, devBytes.size)
	return concat2b(head, sealed)
}

/**
 * Without a key for the session the frame is dropped silently, and every send failure is
 * swallowed, so callers never learn whether anything went out.
 */
fun sendNsf1(type: Int, plain: ByteArray, toIp: String, toPort: Number, sessionId: String) {
	val sid = if (sessionId.isNotEmpty()) sessionId else fpSessionId
	val key = resolveAesKey(sid)
	if (key == null) {
		return
	}
	try {
		val sealed = aesEncryptRawWithKey(plain, key)
		val frame = buildNsf1Frame(type, sealed, sid)
		val frameB64 = Base64.encodeToString(frame, B64_NO_WRAP)
		// Relay mode takes precedence over any peer address; an open socket is preferred over the
		// UDP callback.
		if (fpRelay) {
			fileRelayCb?.invoke(frameB64)
			return
		}
		// Empty address or non-positive port falls back to the current peer
		val ip = if (toIp.length <= 0) fpPeerIp else toIp
		val port = if (toPort <= 0) fpPeerPort else toPort
		if (udpSocket != null) {
			sendUdpB64(ip, port, frameB64)
			return
		}
		fileSendUdpCb?.invoke(ip, port, frameB64)
	} catch (e: Throwable) {
	}
}

/**
 * Layout: id length byte, id bytes, 8-byte big-endian offset, done flag; fileId "f1" gives 1 + 2 +
 * 8 + 1 = 12 bytes.
 */
fun encodeAckPlain(fileId: String, ackOffset: Number, done: Boolean): ByteArray {
	val idBytes = strToBytes(fileId)
	val packet = ByteArray(1 + idBytes.size + 8 + 1)
	packet[0] = u8(idBytes.size)
	System.arraycopy(idBytes, 0, packet, 1, idBytes.size)
	System.arraycopy(u64BeBytes(ackOffset), 0, packet, 1 + idBytes.size, 8)
	packet[1 + idBytes.size + 8] = u8(if (done) 1 else 0)
	return packet
}

/**
 * Same prefix as the ack packet, followed by the chunk data.
 */
fun encodeChunkPlain(fileId: String, offset: Number, last: Boolean, data: ByteArray): ByteArray {
	val idBytes = strToBytes(fileId)
	val packet = ByteArray(1 + idBytes.size + 8 + 1 + data.size)
	packet[0] = u8(idBytes.size)
	System.arraycopy(idBytes, 0, packet, 1, idBytes.size)
	System.arraycopy(u64BeBytes(offset), 0, packet, 1 + idBytes.size, 8)
	packet[1 + idBytes.size + 8] = u8(if (last) 1 else 0)
	if (data.isNotEmpty()) {
		System.arraycopy(data, 0, packet, 1 + idBytes.size + 8 + 1, data.size)
	}
	return packet
}

/**
 * Returns "" on a bad path, an empty range or any error; e.g. a 100-byte file with offset 90 and
 * length 32 yields 10 bytes.
 */
fun readFileSliceB64(absPath: String, offset: Number, length: Number): String {
	if (absPath.length == 0 || length <= 0) {
		return ""
	}
	try {
		val f = File(absPath)
		if (!f.isFile) {
			return ""
		}
		val raf = RandomAccessFile(f, "r")
		try {
			val total = raf.length().toDouble()
			val off: Number = if (offset < 0) 0.0 else offset
			if (off >= total) {
				return ""
			}
			val n = if (off + length > total) (total - off).toInt() else length.toInt()
			if (n <= 0) {
				return ""
			}
			raf.seek(off.toLong())
			val buf = ByteArray(n)
			var read = 0
			// A single read may return fewer bytes than asked, so keep reading until full or EOF.
			while (read < n) {
				val r = raf.read(buf, read, n - read)
				if (r < 0) break
				read += r
			}
			if (read <= 0) {
				return ""
			}
			val out = if (read == n) buf else sliceBytes(buf, 0, read)
			return Base64.encodeToString(out, B64_NO_WRAP)
		} finally {
			raf.close()
		}
	} catch (e: Throwable) {
		return ""
	}
}

/**
 * True means only that the preconditions passed, since sendNsf1 swallows its own failures.
 */
fun sendNsf1MetaJson(jsonText: String, toIp: String, toPort: Number): Boolean {
	if (!fpEnabled || !hasAesKey() || jsonText.length == 0) {
		return false
	}
	try {
		sendNsf1(NSF_META, strToBytes(jsonText), toIp, toPort, fpSessionId)
		return true
	} catch (e: Throwable) {
		return false
	}
}

fun sendNsf1ChunkB64(fileId: String, offset: Number, last: Boolean, dataB64: String, toIp: String, toPort: Number): Boolean {
	if (!fpEnabled || !hasAesKey() || fileId.length == 0) {
		return false
	}
	try {
		val dataBytes = if (dataB64.length > 0) Base64.decode(dataB64, B64_NO_WRAP) else ByteArray(0)
		sendNsf1(NSF_CHUNK, encodeChunkPlain(fileId, offset, last, dataBytes), toIp, toPort, fpSessionId)
		return true
	} catch (e: Throwable) {
		return false
	}
}

fun cancelStreamShareUploads() {
	try {
		// Iterates over a snapshot of the keys so removal during the loop is allowed.
		for (key in Collections.list(uploadsByFileId.keys())) {
			val k = key as String
			val u = uploadsByFileId[k] ?: continue
			if (u.streamRange) {
				u.cancelled = true
				uploadsByFileId.remove(k)
			}
		}
	} catch (e: Throwable) {
	}
}

fun cancelAllShareUploads() {
	try {
		for (key in Collections.list(uploadsByFileId.keys())) {
			val k = key as String
			val u = uploadsByFileId[k]
			if (u != null) {
				// Setting the flag before clearing lets a running pump stop at its next check.
				u.cancelled = true
			}
		}
	} catch (e: Throwable) {
	}
	uploadsByFileId.clear()
}

fun startShareUpload(fileId: String, absPath: String, startOffset: Number, endExclusive: Number, chunkSize: Number, toIp: String, toPort: Number, streamRange: Boolean): Boolean {
	if (!fpEnabled || !hasAesKey() || fileId.length == 0 || absPath.length == 0 || endExclusive <= startOffset) {
		return false
	}
	if (streamRange) {
		// Only one range-stream upload runs at a time; earlier ones are cancelled first.
		cancelStreamShareUploads()
	}
	val up = NativeUpload()
	up.fileId = fileId
	up.absPath = absPath
	up.sessionId = fpSessionId
	up.offset = startOffset
	// Nothing before the start offset is sent, so it counts as already acknowledged.
	up.acked = startOffset
	up.endExclusive = endExclusive
	up.streamRange = streamRange
	up.chunkSize = clampNsfChunkSize(chunkSize, toIp)
	up.toIp = toIp
	up.toPort = toPort
	uploadsByFileId[fileId] = up
	scheduleUploadPump(up)
	return true
}

fun cancelShareUploads() {
	cancelAllShareUploads()
}

fun scheduleUploadPump(up: NativeUpload) {
	// The pumping flag keeps a single pump per upload; it is reset in finally even if the pump
	// throws.
	if (up.cancelled || up.pumping) {
		return
	}
	up.pumping = true
	UTSAndroid.getDispatcher("io").async({ _ ->
		try {
			runUploadPump(up)
		} finally {
			up.pumping = false
		}
	})
}

/**
 * Relay mode uses a smaller window, burst and ack wait than direct UDP.
 */
fun uploadWindowBytes(): Number {
	return if (fpRelay) 64 * 1024 else UPLOAD_SEND_WINDOW
}

fun uploadBurstCap(): Int {
	return if (fpRelay) 4 else UPLOAD_MAX_BURST
}

fun uploadAckWait(): Int {
	return if (fpRelay) 2000 else UPLOAD_ACK_WAIT_MS
}

@Throws(IOException::class)
fun sendUploadWindow(up: NativeUpload, raf: RandomAccessFile) {
	var sentThisRound = 0
	val burstCap = uploadBurstCap()
	val windowCap = uploadWindowBytes()
	while (
		up.offset < up.endExclusive
		&& (up.offset - up.acked) < windowCap
		&& !up.cancelled
		&& sentThisRound < burstCap
	) {
		raf.seek(up.offset.toLong())
		var toRead = up.chunkSize
		if (up.offset + toRead > up.endExclusive) {
			toRead = up.endExclusive - up.offset
		}
		val bytesToRead = toRead.toInt()
		if (bytesToRead <= 0) {
			break
		}
		val buf = ByteArray(bytesToRead)
		val n = raf.read(buf, 0, bytesToRead)
		if (n <= 0) {
			break
		}
		val dataBytes = if (n == bytesToRead) buf else sliceBytes(buf, 0, n)
		// The last flag comes from the bytes actually read, so a short read does not end the
		// transfer early.
		val isEnd = (up.offset + n) >= up.endExclusive
		val plain = encodeChunkPlain(up.fileId, up.offset, isEnd, dataBytes)
		sendNsf1(NSF_CHUNK, plain, up.toIp, up.toPort, up.sessionId)
		up.offset = up.offset + n
		sentThisRound++
	}
}

fun runUploadPump(up: NativeUpload) {
	try {
		val raf = RandomAccessFile(File(up.absPath), "r")
		try {
			var ackStalls = 0
			while (up.acked < up.endExclusive && !up.cancelled) {
				sendUploadWindow(up, raf)
				if (up.acked >= up.endExclusive) {
					break
				}
				val stalled = (up.offset - up.acked) >= UPLOAD_SEND_WINDOW || up.offset >= up.endExclusive
				if (stalled) {
					val waitStartAck = up.acked
					val waitTotalMs = uploadAckWait()
					var waitedMs = 0
					// Polls every 10 ms until any ack beyond the starting point arrives or the
					// wait runs out.
					while (waitedMs < waitTotalMs && up.acked <= waitStartAck && !up.cancelled) {
						Thread.sleep(10)
						waitedMs += 10
					}
					if (up.acked > waitStartAck) {
						ackStalls = 0
						continue
					}
					ackStalls += 1
					// Gives up after 81 consecutive waits with no progress, e.g. about 324 s at
					// 4000 ms each.
					if (ackStalls > 80) {
						break
					}
					// No progress: rewind to the last acknowledged offset and resend
					up.offset = up.acked
					continue
				}
				ackStalls = 0
			}
		} finally {
			try {
				raf.close()
			} catch (err: Throwable) {
			}
		}
	} catch (err2: Throwable) {
	}
	// The upload is removed however the pump ended.
	uploadsByFileId.remove(up.fileId)
}

fun handleNativeUploadAck(up: NativeUpload, ackOffset: Number, done: Boolean) {
	// The acknowledged offset only moves forward, so late or duplicate acks are ignored.
	if (ackOffset > up.acked) {
		up.acked = ackOffset
	}
	if (done || up.acked >= up.endExclusive) {
		up.cancelled = true
		uploadsByFileId.remove(up.fileId)
		return
	}
	// Skips bytes the peer already holds instead of sending them again.
	if (up.acked > up.offset) {
		up.offset = up.acked
	}
	if (!up.pumping) {
		scheduleUploadPump(up)
	}
}

fun probeLocalFile(absPath: String): FileMetaProbeResult {
	try {
		val f = File(absPath)
		if (!f.isFile) {
			return FileMetaProbeResult(false, 0.0, "", "not a file")
		}
		return FileMetaProbeResult(true, f.length().toDouble(), f.name, "")
	} catch (err: Throwable) {
		return FileMetaProbeResult(false, 0.0, "", "" + err)
	}
}

fun sendNativeMetaJson(obj: org.json.JSONObject, toIp: String, toPort: Number) {
	sendNsf1(NSF_META, strToBytes(obj.toString()), toIp, toPort, fpSessionId)
}

fun sendFileMetaReq(relPath: String, chunkSize: Number, offset: Number, length: Number): Boolean {
	if (!fpEnabled || !hasAesKey()) {
		return false
	}
	val toIp = peerSendIp()
	val toPort = peerSendPort()
	// Relay mode needs no peer address.
	if (!fpRelay && (toIp.isEmpty() || toPort <= 0)) {
		return false
	}
	try {
		val obj = org.json.JSONObject()
		obj.put("op", "REQ")
		obj.put("relPath", relPath)
		obj.put("chunkSize", (clampNsfChunkSize(chunkSize, toIp) + 0.0))
		if (offset > 0) {
			obj.put("offset", (offset + 0.0))
		}
		// A negative length leaves the field out.
		if (length >= 0) {
			obj.put("length", (length + 0.0))
		}
		sendNativeMetaJson(obj, toIp, toPort)
		return true
	} catch (err: Throwable) {
		return false
	}
}
