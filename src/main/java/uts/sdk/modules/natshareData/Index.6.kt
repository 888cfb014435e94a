package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.Unit

private var idlePrefetchRunning = false
private var streamMoovProbeDone = false
private val httpWaiters = AtomicInteger()

/**
 * Only one prefetch loop runs at a time, and it starts only once the range server is up and the
 * moov probe has finished.
 */
fun ensureIdlePrefetchRunning() {
	if (idlePrefetchRunning || !rangeRunning || !streamMoovProbeDone) return
	if (inSeekHoldoff()) return
	idlePrefetchRunning = true
	// The loop exits once streamPrepareGen changes, so a loop from an earlier stream never writes
	// into a newer one.
	val gen = streamPrepareGen
	UTSAndroid.getDispatcher("io").async({ _ ->
		try {
			while (rangeRunning && gen == streamPrepareGen && streamMoovProbeDone) {
				// Foreground requests, a paused fill and a recent seek all take priority; the loop
				// polls every 30 ms until they clear.
				if (httpWaiters.get() > 0 || backgroundFillPaused || inSeekHoldoff()) {
					try { Thread.sleep(30) } catch (_: Throwable) {}
					continue
				}
				val target = prefetchTargetEnd()
				val pos = prefetchPullPos()
				if (pos >= target) {
					try { Thread.sleep(200) } catch (_: Throwable) {}
					continue
				}
				val need = target - pos
				val want = preferredPullLen(pos, need)
				if (want <= 0.0) {
					try { Thread.sleep(200) } catch (_: Throwable) {}
					continue
				}
				// 拉取前再确认一次没有前台请求在等
				if (httpWaiters.get() > 0 || backgroundFillPaused || inSeekHoldoff()) continue
				// A failed or empty pull backs off 200 ms and then retries from the same position.
				val box = nativePullRange(pos, want)
				if (box != null && box.ok && box.data != null && box.data!!.size > 0) {
					writeStreamAt(pos, box.data!!)
				} else {
					try { Thread.sleep(200) } catch (_: Throwable) {}
				}
			}
		} catch (_: Throwable) {}
		// Reached even after an exception, so a later call can start a new loop.
		idlePrefetchRunning = false
	})
}

private var streamPrepareGen = 0
private val rangeReplies = ConcurrentHashMap<String, RangeReplyBox>()
private var streamFileReadyCb: ((String) -> Unit)? = null
private var streamDurationSec: Number = 0.0

fun onStreamFileReady(callback: (String) -> Unit) {
	streamFileReadyCb = callback
}

fun stopRangeServer() {
	stopRangeServerKeepCallback()
}

fun getStreamDuration(): Number {
	return streamDurationSec
}

fun getStreamContiguousEnd(): Number {
	return streamContiguousEnd
}

fun getStreamDeliveredEnd(): Number {
	return lastServeEndExcl
}

private var streamCacheTail: ByteArray? = null
private var streamCacheHeadEnd: Number = 0
private var streamCacheTailStart: Number = 0

fun safeStreamPath(fileName: String): String {
	val dot = fileName.lastIndexOf(".")
	var ext = "mp4"
	// Only the extension is kept, so "Clip.MOV" gives "stream.mov", while "a." or "x.flv" gives
	// "stream.mp4".
	if (dot >= 0 && dot < fileName.length - 1) {
		val e = fileName.substring(dot + 1).toLowerCase()
		when (e) {
			"mp4", "mov", "mkv", "webm", "avi", "3gp", "m4v" -> ext = e
		}
	}
	return "stream.$ext"
}

fun fulfillRangeB64(reqId: String, ok: Boolean, dataB64: String, error: String) {
	val n = RangeReplyBox()
	n.ok = ok
	n.done = true
	n.error = error
	// A failed or empty reply stores null data and replaces any earlier reply with the same id.
	if (ok && dataB64.length > 0) n.data = b64Decode(dataB64) else n.data = null
	rangeReplies[reqId] = n
}

// 文件头/尾 seed 区间内的探测读
fun isStreamProbeRange(start: Number): Boolean {
	// A start of 0 is never a probe, and neither is any start before the file size is known.
	if (start <= 0.0 || rangeFileSize <= 0.0) return false
	if (streamCacheTail != null && start >= streamCacheTailStart) return true
	if (rangeFileSize - start <= STREAM_SEED_WINDOW * 8.0) return true
	// 落在 index 锁定点之前的读不算 probe
	if (seekTargetOff >= 65536.0 && start >= 65536.0 && start < seekTargetOff - DUAL_READ_SLACK) return false
	if (start < streamCacheHeadEnd + STREAM_SEED_WINDOW) return true
	return false
}

private var lastServeStart: Number = 0
private var lastServeEndExcl: Number = 0
private var lastScrubMs: Number = 0

/**
 * Both offsets must be non-negative, so the -1 in an empty abandoned slot never matches. The match
 * is inclusive within DUAL_READ_SLACK on either side.
 */
fun nearOffset(pos: Number, origin: Number): Boolean {
	return pos >= 0.0 && origin >= 0.0 && (pos - origin) <= DUAL_READ_SLACK && (pos - origin) >= 0.0 - DUAL_READ_SLACK
}

private var recentServeIdx = 0

fun noteServeStart(start: Number) {
	// 环形下标，取值 0..3
	recentServeIdx++
	if (recentServeIdx >= 4) recentServeIdx = 0
	lastServeStart = start
}

/** 刚被 seek 打断、且不在当前播放岛上的旧 GET。 */
fun isStaleRequest(start: Number): Boolean {
	return isAbandoned(start) && !onLiveIsland(start)
}

private var lastStaleDropOff: Number = -1
private var lastStaleDropLogMs: Number = 0

/** 旧请求回 204 并关闭连接。 */
@Throws(IOException::class)
fun parkStaleClient(client: Socket, start: Number) {
	val now: Number = System.currentTimeMillis()
	if (!numberEquals(start, lastStaleDropOff) || now - lastStaleDropLogMs > 2000.0) {
		lastStaleDropOff = start
		lastStaleDropLogMs = now
	}
	writeText(client, "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n")
	safeCloseSocket(client)
}

private var seekTargetFromMoov = false

/** Range start 明显越过当前 seekTargetOff 时，采纳为新的 index 锚点。 */
fun maybeAdoptIndexSeek(start: Number) {
	if (start < 65536.0) return
	if (seekTargetOff < 65536.0) return
	if (isStreamProbeRange(start) || isFarBeforeSeekTarget(start)) return
	if (start > seekTargetOff + DUAL_READ_SLACK) {
		seekTargetOff = start
		seekTargetFromMoov = true
	}
}

/**
 * Keeps the four most recent abandoned offsets, newest in abandoned0. Offsets near one already
 * held are ignored.
 */
fun abandonOffset(pos: Number) {
	if (pos < 0.0 || nearOffset(pos, abandoned0) || nearOffset(pos, abandoned1) ||
		nearOffset(pos, abandoned2) || nearOffset(pos, abandoned3)) return
	abandoned3 = abandoned2
	abandoned2 = abandoned1
	abandoned1 = abandoned0
	abandoned0 = pos
}

fun isAbandoned(start: Number): Boolean {
	return nearOffset(start, abandoned0) || nearOffset(start, abandoned1) ||
		nearOffset(start, abandoned2) || nearOffset(start, abandoned3)
}

// start 是否落在当前播放区间（streamLiveStart 到已服务的最远位置，两侧各放宽 DUAL_READ_SLACK）
fun onLiveIsland(start: Number): Boolean {
	if (start < 0.0) return false
	// With no live start yet, every non-negative start counts as live.
	if (streamLiveStart < 0.0) return true
	if (isAbandoned(start) && !nearOffset(start, streamLiveStart)) return false
	// The upper bound is the furthest of the live start, the served end and the last served start.
	var base = streamLiveStart
	if (lastServeEndExcl > base) base = lastServeEndExcl
	if (lastServeStart > base) base = lastServeStart
	return start >= streamLiveStart - DUAL_READ_SLACK && start <= base + DUAL_READ_SLACK
}

fun commitLiveStart(start: Number) {
	// Moving the live start away retires the old one. It also resets the served range and starts
	// the seek holdoff and debounce timers.
	if (streamLiveStart >= 0.0 && !nearOffset(start, streamLiveStart)) abandonOffset(streamLiveStart)
	streamLiveStart = start
	lastServeStart = start
	lastServeEndExcl = start
	streamIslandEnd = start
	lastScrubMs = System.currentTimeMillis()
}

fun inSeekHoldoff(): Boolean {
	// A lastScrubMs of 0 means no seek has been committed yet.
	if (lastScrubMs <= 0.0) return false
	return System.currentTimeMillis() - lastScrubMs < SEEK_HOLD_MS
}

fun inSeekDebounce(): Boolean {
	if (lastScrubMs <= 0.0) return false
	return System.currentTimeMillis() - lastScrubMs < SEEK_DEBOUNCE_MS
}

/**
 * Returns false if the server stops, the request goes stale, or the live start moves away while
 * waiting.
 */
fun waitSeekSettled(start: Number): Boolean {
	if (isStreamProbeRange(start)) return true
	while (rangeRunning && !isStaleRequest(start) && streamLiveStart >= 0.0 && nearOffset(start, streamLiveStart)) {
		if (!inSeekDebounce()) return true
		try { Thread.sleep(40) } catch (_: Throwable) {}
	}
	return false
}

fun isScrubJump(start: Number): Boolean {
	if (start < 0.0 || streamLiveStart < 0.0) return false
	if (isStreamProbeRange(start)) return false
	if (shouldRewriteSeekStart(start) || isLeftoverGuess(start) || isHalfBitrateGuess(start)) return false
	if (seekTargetOff >= 65536.0 && nearOffset(start, seekTargetOff)) return false
	if (onLiveIsland(start)) return false
	if (isAbandoned(start)) return false
	val d = start - streamLiveStart
	return d > SCRUB_MIN_JUMP || d < 0.0 - SCRUB_MIN_JUMP
}

private var lastGuessLogMs: Number = 0

@Throws(IOException::class)
fun rejectGuessRange(client: Socket, start: Number) {
	val now: Number = System.currentTimeMillis()
	if (now - lastGuessLogMs > 2000.0) {
		lastGuessLogMs = now
	}
	val head = "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + httpIntStr(rangeFileSize) + "\r\n"
	writeText(client, head + "Connection: close\r\n\r\n")
	safeCloseSocket(client)
}

private var abandoned0: Number = -1
private var abandoned1: Number = -1
private var abandoned2: Number = -1
private var abandoned3: Number = -1
private var streamIslandEnd: Number = 0
private var seekTargetOff: Number = 0

fun acceptLoop(ss: ServerSocket) {
	while (rangeRunning) {
		try {
			val c = ss.accept() ?: continue
			UTSAndroid.getDispatcher("io").async({ _ ->
				handleClient(c)
			})
		} catch (_: Throwable) {
			// Closing the server socket during stop makes accept throw, and the loop ends here.
			if (!rangeRunning) break
		}
	}
}
