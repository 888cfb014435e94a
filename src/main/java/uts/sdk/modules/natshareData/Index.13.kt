package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import java.util.concurrent.ConcurrentHashMap

/*
 * This file holds one part of a larger set of top-level functions and state.
 * It covers native download start, peer address tracking, file metadata
 * replies, NSF1 packet dispatch, early chunk buffering and range pull handling.
 *
 * Members used here but declared elsewhere:
 * fun resolveAesKey(sessionId: String): ByteArray?
 * fun hasAesKey(): Boolean
 * fun bytesToUtf8(bytes: ByteArray): String
 * fun dlJobKey(sessionId: String, relPath: String): String
 * fun preferredNsfChunkSize(peerIp: String): Number
 * fun u8At(data: ByteArray, index: Int): Int
 * fun sliceBytes(src: ByteArray, start: Int, endExclusive: Int): ByteArray
 * fun readU64Be(data: ByteArray, off: Int): Number
 * fun isNsf1(raw: ByteArray): Boolean
 * fun sendNsf1(type: Int, plain: ByteArray, toIp: String, toPort: Number, sessionId: String)
 * fun encodeAckPlain(fileId: String, ackOffset: Number, done: Boolean): ByteArray
 * fun handleNativeUploadAck(up: NativeUpload, ackOffset: Number, done: Boolean)
 * fun sendFileMetaReq(relPath: String, chunkSize: Number, offset: Number, length: Number): Boolean
 * fun handleNsf1Meta(jsonText: String, fromIp: String, fromPort: Number, sessionId: String): Boolean
 * fun nativePullRange(offset: Number, length: Number): RangeReplyBox?
 * fun handleNativeChunkBytes(job: DlJob, offset: Number, data: ByteArray, last: Boolean, fromIp: String, fromPort: Number)
 */

private var fileAckCb: ((String, Number, Boolean) -> Unit)? = null as ((String, Number, Boolean) -> Unit)?
private var fileMetaRespCb: ((String, String, Number) -> Unit)? = null as ((String, String, Number) -> Unit)?
private var fpEnabled: Boolean = false

private var streamRelPath: String? = null as String?

private val rangeReplies = ConcurrentHashMap<String, RangeReplyBox>()

fun startNativeDownload(relPath: String, fileName: String, useTemp: Boolean): Boolean {
	if (!fpEnabled || !hasAesKey()) return false;
	cancelledRelPaths.remove(relPath);
	if (useTemp) { downloadTempByRel.put(relPath, "1"); } else { downloadTempByRel.remove(relPath); }
	val job = DlJob();
	job.relPath = relPath;
	job.sessionId = fpSessionId;
	job.peerIp = peerSendIp();
	job.peerPort = peerSendPort();
	jobsByRel.put(dlJobKey(job.sessionId, relPath), job);
	return sendFileMetaReq(relPath, preferredNsfChunkSize(peerSendIp()), -1.0, -1.0);
}

fun probeFileMeta(relPath: String): FileMetaProbeResult {
	if (!fpEnabled || !hasAesKey() || relPath.length == 0)
		return FileMetaProbeResult(false, 0.0, "", "快路径未就绪");
	val savedRelPath = streamRelPath;
	streamRelPath = relPath;
	val box = nativePullRange(0.0, 0.0);
	streamRelPath = savedRelPath;
	if (box != null && box.ok)
		return FileMetaProbeResult(true, box.fileSize, box.fileName, "");
	return FileMetaProbeResult(false, 0.0, "", if (box != null) box.error else "probe timeout");
}

fun syncPeerFromDatagram(fromIp: String, fromPort: Number) {
	if (fromIp.length == 0 || fromPort <= 0) return;
	fpPeerIp = fromIp;
	fpPeerPort = fromPort;
	lastDatagramPeerIp = fromIp;
	lastDatagramPeerPort = fromPort;
}

fun peerSendIp(): String {
	if (fpPeerIp.length > 0) return fpPeerIp;
	return lastDatagramPeerIp;
}

fun peerSendPort(): Number {
	if (fpPeerPort > 0) return fpPeerPort;
	return lastDatagramPeerPort;
}

fun postFileMetaResp(jsonText: String, fromIp: String, fromPort: Number) {
	val cb = fileMetaRespCb;
	if (cb == null) return;
	UTSAndroid.getDispatcher("main").async({ _ ->
		cb(jsonText, fromIp, fromPort);
	});
}

fun handleNsf1Packet(raw: ByteArray, fromIp: String, fromPort: Number): Boolean {
	if (!fpEnabled) return false;
	if (!isNsf1(raw)) return false;
	if (u8At(raw, 4) != NSF_VER) return false;
	val type = u8At(raw, 5);
	if (8 >= raw.size) return false;
	val sidLen = u8At(raw, 8);
	val sidEnd = 9 + sidLen;
	if (sidEnd > raw.size) return false;
	val sid = bytesToUtf8(sliceBytes(raw, 9, sidEnd));
	val key = resolveAesKey(if (sid.length > 0) sid else fpSessionId);
	if (key == null) return false;
	if (sid.length == 0 || sid == fpSessionId) syncPeerFromDatagram(fromIp, fromPort);
	if (sidEnd >= raw.size) return false;
	val ivLen = u8At(raw, sidEnd);
	val ciStart = 9 + 1 + sidLen + ivLen;
	if (ciStart > raw.size) return false;
	val ciphertext = sliceBytes(raw, ciStart, raw.size);
	val plain: ByteArray;
	try { plain = aesDecryptRawWithKey(ciphertext, key as ByteArray); } catch (e: Throwable) { return false; }
	if (type == NSF_CHUNK) return handleNsf1Chunk(plain, fromIp, fromPort);
	if (type == NSF_ACK) return handleNsf1Ack(plain);
	if (type == NSF_META) return handleNsf1Meta(bytesToUtf8(plain), fromIp, fromPort, sid);
	return false;
}

fun handleNsf1Ack(plain: ByteArray): Boolean {
	if (plain.size < 10) return false;
	val idLen = u8At(plain, 0);
	val pos = 1 + idLen;
	if (pos + 9 > plain.size) return false;
	val fileId = bytesToUtf8(sliceBytes(plain, 1, pos));
	val ackOffset = readU64Be(plain, pos);
	val flags = u8At(plain, pos + 8);
	val done = (flags and 1) != 0;
	val up = uploadsByFileId.get(fileId);
	if (up != null) { handleNativeUploadAck(up as NativeUpload, ackOffset, done); return true; }
	val cb = fileAckCb;
	if (cb != null) {
		val fid = fileId;
		val ao = ackOffset;
		val dn = done;
		UTSAndroid.getDispatcher("main").async({ _ -> cb(fid, ao, dn); });
	}
	return true;
}

fun bufferEarlyChunk(fileId: String, offset: Number, data: ByteArray, last: Boolean, fromIp: String, fromPort: Number) {
	if (fileId.length == 0) return;
	val ec = EarlyChunk();
	ec.offset = offset;
	ec.last = last;
	ec.data = data;
	ec.fromIp = fromIp;
	ec.fromPort = fromPort;
	var list = earlyChunksByFileId.get(fileId);
	if (list == null) {
		list = UTSArray<EarlyChunk>();
		earlyChunksByFileId.put(fileId, list as UTSArray<EarlyChunk>);
	}
	(list as UTSArray<EarlyChunk>).push(ec);
}

fun replayEarlyChunksForJob(job: DlJob) {
	if (job.fileId.length == 0) return;
	val list = earlyChunksByFileId.remove(job.fileId);
	if (list == null || numberEquals(list.length, 0)) return;
	for (i in 0 until list.length.toInt()) {
		val ec = list[i] as EarlyChunk;
		handleNativeChunkBytes(job, ec.offset, ec.data, ec.last, ec.fromIp, ec.fromPort);
	}
}

fun handleNsf1Chunk(plain: ByteArray, fromIp: String, fromPort: Number): Boolean {
	if (plain.size < 10) return false;
	val idLen = u8At(plain, 0);
	val pos = 1 + idLen;
	if (pos + 9 > plain.size) return false;
	val fileId = bytesToUtf8(sliceBytes(plain, 1, pos));
	val chunkOffset = readU64Be(plain, pos);
	val flags = u8At(plain, pos + 8);
	val last = (flags and 1) != 0;
	val data = sliceBytes(plain, pos + 9, plain.size);
	val pull = rangePullsByFileId.get(fileId);
	if (pull != null) {
		val rp = pull as NativeRangePull;
		if (numberEquals(rp.receivedAbs, rp.rangeStart) && numberEquals(chunkOffset, rp.rangeStart)) {
			// first chunk of the range: nothing to check
		} else if (rp.receivedAbs > rp.rangeStart) {
			val expect = (rp.receivedAbs - rp.rangeStart) % 262144;
			if (expect.compareTo(data.size) != 0) {
				// chunk size check only; no action taken
			}
		}
		handleRangePullChunk(rp, chunkOffset, data, last, fromIp, fromPort);
		return true;
	}
	val job = jobsByFileId.get(fileId);
	if (job == null) {
		val early = earlyChunksByFileId.get(fileId);
		val earlyLen = if (early != null) (early as UTSArray<EarlyChunk>).length.toInt() else 0;
		if (earlyLen != 0 && numberEquals(chunkOffset, 0.0)) {
			// diagnostic check only; no action taken
		}
		bufferEarlyChunk(fileId, chunkOffset, data, last, fromIp, fromPort);
		return true;
	}
	handleNativeChunkBytes(job as DlJob, chunkOffset, data, last, fromIp, fromPort);
	return true;
}

fun ackRangePull(pull: NativeRangePull, fromIp: String, fromPort: Number, force: Boolean) {
	if (pull.done || pull.fileId.length == 0) return;
	val end = pull.rangeStart + pull.rangeLength;
	val complete = pull.receivedAbs >= end;
	if (!force && !complete && (pull.receivedAbs - pull.lastAckAbs) < ACK_FLUSH_BYTES) return;
	val ack = encodeAckPlain(pull.fileId, pull.receivedAbs, complete);
	sendNsf1(NSF_ACK, ack, fromIp, fromPort, pull.sessionId);
	pull.lastAckAbs = pull.receivedAbs;
	if (complete) finishRangePull(pull, true, "");
}

fun appendRangeBytes(pull: NativeRangePull, data: ByteArray) {
	if (data.size > 0) {
		pull.buf.write(data);
		pull.receivedAbs += data.size;
	}
}

fun storeRangeOoo(pull: NativeRangePull, offset: Number, data: ByteArray, last: Boolean) {
	if (pull.fileId.length == 0) return;
	if (offset - pull.receivedAbs > RANGE_OOO_MAX_BYTES) return;
	if (pull.oooBytes + data.size > RANGE_OOO_MAX_BYTES) return;
	val fid = pull.fileId;
	var list = rangeOooByFileId.get(fid);
	if (list == null) {
		list = UTSArray<RangeOooChunk>();
		rangeOooByFileId.put(fid, list as UTSArray<RangeOooChunk>);
	}
	for (i in 0 until (list as UTSArray<RangeOooChunk>).length.toInt()) {
		val ch = (list as UTSArray<RangeOooChunk>)[i] as RangeOooChunk;
		if (numberEquals(ch.offset, offset)) return;
	}
	val sc = RangeOooChunk();
	sc.offset = offset;
	sc.last = last;
	sc.data = data;
	(list as UTSArray<RangeOooChunk>).push(sc);
	pull.oooBytes += data.size;
}

fun flushRangeOoo(pull: NativeRangePull) {
	if (pull.fileId.length == 0) return;
	while (true) {
		val list = rangeOooByFileId.get(pull.fileId);
		if (list == null) return;
		val arr = list as UTSArray<RangeOooChunk>;
		var found = -1;
		for (i in 0 until arr.length.toInt()) {
			val ch = arr[i] as RangeOooChunk;
			if (numberEquals(ch.offset, pull.receivedAbs)) { found = i; break; }
		}
		if (found < 0) return;
		val ch = arr[found] as RangeOooChunk;
		val next = UTSArray<RangeOooChunk>();
		for (j in 0 until arr.length.toInt()) {
			if (j != found) next.push(arr[j] as RangeOooChunk);
		}
		if (next.length.toInt() == 0) rangeOooByFileId.remove(pull.fileId)
		else rangeOooByFileId.put(pull.fileId, next);
		pull.oooBytes -= ch.data.size;
		if (pull.oooBytes < 0.0) pull.oooBytes = 0.0;
		appendRangeBytes(pull, ch.data);
	}
}

fun handleRangePullChunk(pull: NativeRangePull, offset: Number, data: ByteArray, last: Boolean, fromIp: String, fromPort: Number) {
	if (pull.done) return;
	if (offset < pull.receivedAbs) { ackRangePull(pull, fromIp, fromPort, true); return; }
	if (!numberEquals(offset, pull.receivedAbs)) {
		storeRangeOoo(pull, offset, data, last);
		ackRangePull(pull, fromIp, fromPort, true);
		return;
	}
	appendRangeBytes(pull, data);
	flushRangeOoo(pull);
	val end = pull.rangeStart + pull.rangeLength;
	val complete = last || pull.receivedAbs >= end;
	ackRangePull(pull, fromIp, fromPort, complete);
}

fun finishRangePull(pull: NativeRangePull, ok: Boolean, err: String) {
	if (pull.done) return;
	pull.done = true;
	pull.ok = ok;
	pull.error = err;
	rangePullsByKey.remove(pull.key);
	if (pull.fileId.length > 0) {
		rangePullsByFileId.remove(pull.fileId);
		rangeOooByFileId.remove(pull.fileId);
	}
	val box = RangeReplyBox();
	box.done = true;
	box.ok = ok;
	box.error = err;
	if (ok) box.data = pull.buf.toByteArray() else box.data = null as ByteArray?;
	box.fileSize = pull.fileSize;
	box.fileName = pull.fileName;
	if (pull.reqId.length > 0) rangeReplies.put(pull.reqId, box);
}
