package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import java.io.FileOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

val earlyChunksByFileId: ConcurrentHashMap<String, UTSArray<EarlyChunk>> = ConcurrentHashMap()
val NSF_ACK = 5
val NSF_META = 6

val DUAL_READ_SLACK: Number = 65536
var halfGuessServed = false
var fpEnabled = false
var fpSessionId = ""
val STREAM_SEED_WINDOW = 1024 * 1024
val writers: ConcurrentHashMap<String, FileOutputStream> = ConcurrentHashMap()
var rangeRunning = false
var rangeNeedCb: ((fileId: String, offset: Number, length: Number) -> Unit)? = null
var rangeServer : ServerSocket? = null
val rangePullsByKey: ConcurrentHashMap<String, NativeRangePull> = ConcurrentHashMap()

var streamPipeGen = 0
var streamPassthrough = false
var streamPrepareGen = 0
var streamCacheHead: ByteArray? = null
var streamCacheTail: ByteArray? = null
var streamCacheHeadEnd: Number = -1
var streamCacheTailStart: Number = -1
var streamDurationSec: Number = 0
var streamLiveStart: Number = -1
var streamRelPath = ""
var rangeOnlyMode = false
var expectPlayerSeek = false
var expectSeekUntilMs: Number = 0
var seekTargetOff: Number = 0
var seekLinearOff: Number = 0
var seekTargetFromMoov = false
var targetPipeStart: Number = -1
var lastScrubMs: Number = 0
var lastServeEndExcl: Number = 0
var rangeFileSize: Number = 0
var rangeMime = "video/mp4"


/**
 * Removing before closing makes a repeated call a no-op; unlike abortWriter this flushes first.
 */
fun closeWriter(writerId: String): Unit {
  val stream = writers.remove(writerId);
  if (stream != null) {
    try {
      stream.flush();
      stream.close();
    } catch (e: Throwable) {}
  }
}


fun abortWriter(writerId: String): Unit {
  val stream = writers.remove(writerId);
  if (stream != null) {
    try {
      stream.close();
    } catch (e: Throwable) {}
  }
}


// First non-loopback, non-link-local IPv4 address of an active interface.
fun getLanIp(): String {
  try {
    val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
    for (ni in interfaces) {
      if (ni != null && ni.isUp && !ni.isLoopback) {
        val addresses = Collections.list(ni.inetAddresses);
        for (address in addresses) {
          if (address != null && address is Inet4Address && !address.isLoopbackAddress) {
            val hostAddress = address.hostAddress;
            // 169.254.x.x link-local addresses are skipped; loopback is returned when nothing
            // qualifies.
            if (hostAddress != null && !hostAddress.startsWith("169.254.")) return hostAddress;
          }
        }
      }
    }
  } catch (e: Throwable) {}
  return "127.0.0.1";
}


fun onRangeNeed(callback: (fileId: String, offset: Number, length: Number) -> Unit): Unit {
  rangeNeedCb = callback;
}


@Throws(UTSError::class, IOException::class)
fun startRangeServer(fileSize: Number, mime: String, fileName: String, relPath: String): RangeServerStartResult {
  // Tears down any previous server, pulls and cache first but keeps rangeNeedCb, so one
  // registration covers successive streams.
  stopRangeServerKeepCallback();
  if (fileSize <= 0) throw UTSError("invalid fileSize");
  // With no relPath the bytes can only come through rangeNeedCb, so it must already be registered.
  if (relPath.length == 0 && rangeNeedCb == null) throw UTSError("onRangeNeed not registered");
  rangeFileSize = fileSize;
  streamRelPath = relPath;
  rangeMime = if (mime.length > 0) mime else "video/mp4";
  rangeRunning = true;
  streamPassthrough = true;
  // The generation taken here ties the warm-up task to this start; any later stop or start bumps
  // streamPrepareGen, so the task rechecks it after each step and quits once stale.
  val gen = ++streamPrepareGen;
  val socket = ServerSocket(0);
  socket.reuseAddress = true;
  rangeServer = socket;
  val localPort = socket.localPort;
  val url = "http://127.0.0.1:" + localPort + "/" + safeStreamPath(fileName);
  UTSAndroid.getDispatcher("io").async({ _ ->
    acceptLoop(socket);
  });
  // Warm the stream cache in the background; a newer prepare generation makes this run stale.
  UTSAndroid.getDispatcher("io").async({ _ ->
    try {
      if (gen != streamPrepareGen) return@async;
      openStreamRaf();
      if (gen != streamPrepareGen) return@async;
      // Readiness is still signalled when warming fails or throws, but only by the current
      // generation.
      if (!ensureStreamCacheWarm()) {
        if (gen == streamPrepareGen) {
          closeStreamRaf(true);
          notifyStreamFileReady();
        }
        return@async;
      }
      if (gen != streamPrepareGen) return@async;
      notifyStreamFileReady();
    } catch (e: Throwable) {
      if (gen == streamPrepareGen) notifyStreamFileReady();
    }
  });
  return RangeServerStartResult(url, localPort, "");
}


fun cancelAllRangePulls(err: String): Unit {
  // Iterates a snapshot of the keys; entries gone by the time they are read are skipped by the
  // null check.
  val keys = Collections.list(rangePullsByKey.keys());
  for (key in keys) {
    val pull = rangePullsByKey.get(key);
    if (pull != null && !pull.done) {
      if (pull.fileId.length > 0) {
        try {
          // Each unfinished pull first sends the peer a final ACK at the bytes received so far,
          // falling back to the default peer address when the pull has none; send failures are
          // ignored.
          sendNsf1(NSF_ACK, encodeAckPlain(pull.fileId, pull.receivedAbs, true),
            if (pull.peerIp.length > 0) pull.peerIp else peerSendIp(),
            if (pull.peerPort > 0) pull.peerPort else peerSendPort(), pull.sessionId);
        } catch (e: Throwable) {}
      }
      finishRangePull(pull, false, err);
    }
  }
  earlyChunksByFileId.clear();
}


fun sendPeerFileCancel(relPath: String): Unit {
  if (fpEnabled && hasAesKey()) {
    try {
      val obj = JSONObject();
      obj.put("op", "CANCEL");
      obj.put("scope", "stream");
      if (relPath.length > 0) obj.put("relPath", relPath);
      sendNsf1(NSF_META, strToBytes(obj.toString()), peerSendIp(), peerSendPort(), fpSessionId);
    } catch (e: Throwable) {}
  }
}


fun abortPeerFileTransfers(): Unit {
  val relPath = streamRelPath;
  cancelAllRangePulls("aborted for new stream");
  sendPeerFileCancel(relPath);
}


fun noteStreamSeekIntent(tSec: Number, durationSec: Number): Unit {
  expectPlayerSeek = true;
  expectSeekUntilMs = System.currentTimeMillis() + 8000.0;
  rangeOnlyMode = true;
  lastScrubMs = 0.0;
  if (streamLiveStart >= 0.0) abandonOffset(streamLiveStart);
  streamLiveStart = -1.0;
  // Bumping the pipe generation makes serving still running under the old generation stale.
  streamPipeGen++;
  closeActivePipeClient();
  cancelAllRangePulls("seek-intent");
  seekTinyUntilMs = 0.0;
  refreshStreamDuration();
  // The caller's duration is used only when the refreshed one is 0.2 s or less.
  if (streamDurationSec <= 0.2 && durationSec > 0.2) streamDurationSec = durationSec;
  seekTargetFromMoov = false;
  seekTargetOff = 0.0;
  seekLinearOff = 0.0;
  halfGuessServed = false;
  lastHalfGuessMs = System.currentTimeMillis();
  targetPipeStart = -1.0;
  var moovOff: Number;
  try {
    // A parse failure counts as offset 0, which adoptSeekTarget treats as no moov offset.
    moovOff = tryParseMp4SeekOffset(tSec);
  } catch (e: Throwable) {
    moovOff = 0.0;
  }
  seekLinearOff = linearSeekOffset(tSec);
  adoptSeekTarget(moovOff, seekLinearOff);
}


// Prefer the moov-derived offset when it roughly agrees with the linear estimate.
fun adoptSeekTarget(moovOff: Number, linOff: Number): Unit {
  seekTargetOff = 0.0;
  seekTargetFromMoov = false;
  // Offsets under 64 KiB count as absent. Example: moov 3,000,000 and linear 2,500,000 give ratio
  // 1.2, so moov wins; moov 6,000,000 gives 2.4 and the linear offset is used.
  if (moovOff >= 65536 && linOff >= 65536) {
    val ratio = moovOff / linOff;
    if (ratio >= 0.5 && ratio <= 1.6) {
      seekTargetOff = moovOff;
      seekTargetFromMoov = true;
      return;
    }
  } else if (moovOff >= 65536) {
    seekTargetOff = moovOff;
    seekTargetFromMoov = true;
    return;
  }
  if (linOff >= 65536) seekTargetOff = linOff;
}


fun absOff(a: Number, b: Number): Number {
  val d = a - b;
  if (d < 0.0) return 0.0 - d;
  return d;
}


fun isLeftoverGuess(start: Number): Boolean {
  if (seekTargetOff < 65536 || start < 65536) return false;
  if (isStreamProbeRange(start) || streamLiveStart < 0.0) return false;
  if (start >= seekTargetOff - DUAL_READ_SLACK) return false;
  val span = absOff(streamLiveStart, seekTargetOff);
  // Example: live start 1,000,000, target 5,000,000, span 4,000,000; a start of 200,000 is
  // 4,800,000 away, beyond 4,065,536, so it is leftover.
  return absOff(start, seekTargetOff) > span + DUAL_READ_SLACK;
}


fun isFarBeforeSeekTarget(start: Number): Boolean {
  if (seekTargetOff < 65536 || start < 65536) return false;
  if (isStreamProbeRange(start)) return false;
  return start < seekTargetOff - DUAL_READ_SLACK;
}


// A request near half the linear seek offset, as a player guessing with half the bitrate would send.
fun isHalfBitrateGuess(start: Number): Boolean {
  if (seekLinearOff < 65536 || start < 65536) return false;
  if (isStreamProbeRange(start)) return false;
  if (seekTargetOff >= 65536 && absOff(start, seekTargetOff) <= DUAL_READ_SLACK) return false;
  val ratio = start / seekLinearOff;
  // Example: linear offset 4,000,000 matches starts from 1,400,000 to 2,600,000.
  return ratio >= 0.35 && ratio <= 0.65;
}


fun halfGuessPipeSuperseded(): Boolean {
  if (streamLiveStart < 0.0) return false;
  return !isHalfBitrateGuess(streamLiveStart);
}


var lastHalfGuessMs: Number = 0

fun halfGuessHot(): Boolean {
  if (lastHalfGuessMs <= 0.0) return false;
  return System.currentTimeMillis() - lastHalfGuessMs < 2000.0;
}


fun maybePreferLinearRange(start: Number): Unit {
  if (seekLinearOff < 65536 || start < 65536) return;
  if (isStreamProbeRange(start) || isHalfBitrateGuess(start)) return;
  if (seekTargetOff >= 65536 && absOff(start, seekTargetOff) <= DUAL_READ_SLACK) return;
  val ratio = start / seekLinearOff;
  // A start within 0.75 to 1.35 of the linear offset becomes the target and is flagged like a moov
  // target.
  if (ratio >= 0.75 && ratio <= 1.35) {
    seekTargetOff = start;
    seekTargetFromMoov = true;
  }
}


fun noteStreamSeekReady(): Unit {
  expectPlayerSeek = false;
  lastScrubMs = 0.0;
}


var seekTinyUntilMs: Number = 0

fun inSeekTinyHold(): Boolean {
  if (seekTinyUntilMs <= 0.0) return false;
  // An expired hold is cleared lazily on the next check.
  if (System.currentTimeMillis() >= seekTinyUntilMs) {
    seekTinyUntilMs = 0.0;
    return false;
  }
  return true;
}


fun inExpectSeek(): Boolean {
  if (!expectPlayerSeek) return false;
  if (System.currentTimeMillis() >= expectSeekUntilMs) {
    expectPlayerSeek = false;
    return false;
  }
  return true;
}


// Head reads the player issues while restarting after a seek, unless they hit the file tail.
fun isSeekRestartJunk(start: Number): Boolean {
  if (start < 0.0 || start >= 65536.0) return false;
  // Reads within 8 × STREAM_SEED_WINDOW (8 MiB) of the file end are never junk.
  if (rangeFileSize > 0.0 && rangeFileSize - start <= STREAM_SEED_WINDOW * 8.0) return false;
  if (streamCacheTail != null && start >= streamCacheTailStart) return false;
  return inExpectSeek() || rangeOnlyMode;
}


// Last byte of a short head response: at most 512 bytes, limited by the request end and file size.
fun seekRestartHeadLast(start: Number, reqEnd: Number): Number {
  val HEAD_SEEK_MAX: Number = 512.0;
  var avail = bytesReadyAt(start);
  if (avail <= 0.0 && streamCacheHead != null && start < streamCacheHeadEnd) {
    avail = streamCacheHeadEnd - start;
  }
  // Example: start 1000 with nothing ready gives last 1511; reqEnd 1200 lowers it to 1200; a
  // 1300-byte file lowers it to 1299.
  if (avail <= 0.0 || avail >= HEAD_SEEK_MAX) avail = HEAD_SEEK_MAX;
  var last = start + (if (avail > 0.0) avail else HEAD_SEEK_MAX) - 1.0;
  if (reqEnd >= start && reqEnd < last) last = reqEnd;
  if (last < start) last = start;
  if (last >= rangeFileSize) last = rangeFileSize - 1.0;
  return last;
}


fun serveSeekRestartHead(client: Socket, start: Number, reqEnd: Number): Unit {
  val last = seekRestartHeadLast(start, reqEnd);
  val savedLastServed = lastServeEndExcl;
  serveRangeFrom(client, start, last, streamPipeGen);
  // Without a live pipe, this short head reply must not move lastServeEndExcl.
  if (streamLiveStart < 0.0) lastServeEndExcl = savedLastServed;
}


fun stopRangeServerKeepCallback(): Unit {
  streamPrepareGen++;
  val relPath = streamRelPath;
  // Captured before streamRelPath is cleared below; the peer gets a cancel only if a server ran or
  // a stream path was set.
  val hadPeerWork = rangeRunning || relPath.length > 0;
  rangeRunning = false;
  streamPipeGen++;
  cancelAllRangePulls("range server stopped");
  if (hadPeerWork) sendPeerFileCancel(relPath);
  streamRelPath = "";
  clearStreamCache();
  try { rangeServer?.close(); } catch (e: Throwable) {}
  rangeServer = null;
}
