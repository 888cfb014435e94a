package uts.sdk.modules.natshareData

import io.dcloud.uts.*
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger

// This file shows one part of the top-level functions of the natshareData index: the client
// request handler that reads the HTTP request, picks the byte range to serve and routes it to
// the matching serving path. The other parts hold the helpers it calls. Members used here,
// declared in other parts:
// fun cancelAllRangePulls(err: String)
// fun isLeftoverGuess(start: Number): Boolean
// fun isFarBeforeSeekTarget(start: Number): Boolean
// fun isHalfBitrateGuess(start: Number): Boolean
// fun halfGuessPipeSuperseded(): Boolean
// fun halfGuessHot(): Boolean
// fun maybePreferLinearRange(start: Number)
// fun inSeekTinyHold(): Boolean
// fun isSeekRestartJunk(start: Number): Boolean
// fun serveSeekRestartHead(client: Socket, start: Number, reqEnd: Number)
// fun rangeFullyCached(start: Number, endIncl: Number): Boolean
// fun bytesReadyAt(start: Number): Number
// fun noteServeEnd(start: Number, endInclusive: Number)
// fun ensureIdlePrefetchRunning()
// fun isStreamProbeRange(start: Number): Boolean
// fun nearOffset(pos: Number, origin: Number): Boolean
// fun noteServeStart(start: Number)
// fun isStaleRequest(start: Number): Boolean
// fun parkStaleClient(client: Socket, start: Number)
// fun rejectGuessRange(client: Socket, start: Number)
// fun maybeAdoptIndexSeek(start: Number)
// fun abandonOffset(pos: Number)
// fun commitLiveStart(start: Number)
// fun inSeekHoldoff(): Boolean
// fun inSeekDebounce(): Boolean
// fun waitSeekSettled(start: Number): Boolean
// fun isScrubJump(start: Number): Boolean
// fun serveRangeFrom(client: Socket, start: Number, endInclusive: Number, pipeGen: Int)
// fun serveProgressive(client: Socket, pipeGen: Int)
// fun shouldRewriteSeekStart(start: Number): Boolean
// fun refreshStreamDuration()
// fun ensureStreamCacheWarm(): Boolean
// fun readHttpRequest(client: Socket): String
// fun writeText(client: Socket, text: String)
// fun httpIntStr(v: Number): String
// fun safeCloseSocket(client: Socket)
// fun closeActivePipeClient()
private var activePipeClient: Socket? = null

private var streamPipeGen: Int = 0

private var expectPlayerSeek: Boolean = false

private var streamDurationSec: Number = 0.0

private val httpWaiters: AtomicInteger = AtomicInteger(0)

private var lastServeStart: Number = -1.0

private var seekTargetOff: Number = -1.0

private var streamLiveStart: Number = -1.0

private var lastScrubMs: Number = 0.0

private var rangeOnlyMode: Boolean = false

fun handleClient(client: Socket) {
	var serveOk = false
	var scrubJump = false
	var endIncl: Number = 0
	var reqEnd: Number = 0
	var hasRange = false
	var acquired = false
	var start: Number = 0
	try {
		// Bound the wait for the request headers at 15 s so a client that never sends them cannot
		// hold this thread; the timeout is cleared right after because body writes may block for
		// long stretches.
		client.setSoTimeout(15000)
		val req = readHttpRequest(client)
		try {
			client.setSoTimeout(0)
		} catch (ignored: Throwable) {
		}

		// Only requests that begin with "GET " or "HEAD " are served; anything else gets 405 and
		// is closed.
		val isHead = numberEquals(req.indexOf("HEAD "), 0)
		if (!numberEquals(req.indexOf("GET "), 0) && !isHead) {
			writeText(client, "HTTP/1.1 405 Method Not Allowed\r\nConnection: close\r\n\r\n")
			safeCloseSocket(client)
			return
		}
		start = 0
		reqEnd = (rangeFileSize - 1)
		hasRange = false
		var openEnded = false
		val rIdx = req.indexOf("Range:")
		if (rIdx >= 0) {
			val rEnd = req.indexOf("\n", rIdx)
			// Takes the header line up to its newline, or to the end of the request when it is the
			// last line.
			val rLine = if (rEnd > rIdx) (req).substring(rIdx, rEnd) else (req).substring(rIdx)
			val eq = rLine.indexOf("=")
			if (eq >= 0) {
				val spec = (rLine).substring(eq + 1).trim()
				val dash = spec.indexOf("-")
				if (dash >= 0) {
					// An empty start, as in "bytes=-500", leaves start at 0, so that request is
					// read as bytes 0..500.
					val s = (spec).substring(0, dash).trim()
					val e = (spec).substring(dash + 1).trim()
					if (s.length > 0) start = parseInt(s)
					if (e.length > 0) {
						reqEnd = parseInt(e)
						hasRange = true
						openEnded = false
					} else {
						hasRange = true
						openEnded = true
						reqEnd = (rangeFileSize - 1)
					}
				} else {
					// A Range header without "-" or "=" still counts as ranged, covering the whole
					// file.
					hasRange = true
				}
			} else {
				hasRange = true
			}
		}
		// Clamp to [start, size-1]: with size 1000, "bytes=900-2000" gives 900..999 and
		// "bytes=500-400" gives 500..500.
		endIncl = reqEnd
		if (endIncl < start) endIncl = start
		if (endIncl >= rangeFileSize) endIncl = rangeFileSize - 1

		// HEAD always reports the full file length, ignores Range and does not warm the cache.
		if (isHead) {
			var head = "HTTP/1.1 200 OK\r\n"
			head += "Accept-Ranges: bytes\r\n"
			head += "Content-Length: ${httpIntStr(rangeFileSize)}\r\n"
			head += "Content-Type: " + rangeMime + "\r\n"
			head += "Connection: close\r\n\r\n"
			writeText(client, head)
			safeCloseSocket(client)
			return
		}
		ensureStreamCacheWarm()
		if (streamPassthrough) {
			// Passthrough skips every seek heuristic; the pipe generation is read once, before
			// serving.
			val pgePt = streamPipeGen
			if (!hasRange) {
				serveProgressive(client, pgePt)
				return
			}
			if (openEnded) endIncl = (rangeFileSize - 1.0)
			if (endIncl < start) endIncl = start
			serveRangeFrom(client, start, endIncl, pgePt)
			return
		}
		if (isSeekRestartJunk(start)) {
			serveSeekRestartHead(client, start, endIncl)
			return
		}
		maybePreferLinearRange(start)
		// Guesses below 64 KiB are never rejected here. A half-bitrate guess is turned away only
		// when it is not hot, one was already served, its pipe is superseded and its first
		// FILL_CHUNK is cached.
		if (isHalfBitrateGuess(start) && (start).toDouble() >= 65536.0) {
			val hotGuess = halfGuessHot()
			lastHalfGuessMs = (System.currentTimeMillis())
			val previewEnd = (start + FILL_CHUNK - 1)
			if (!hotGuess && halfGuessServed && halfGuessPipeSuperseded() && rangeFullyCached(start, previewEnd)) {
				rejectGuessRange(client, start)
				return
			}
			if (hotGuess || !halfGuessServed) {
				halfGuessServed = true
			}
		} else if ((shouldRewriteSeekStart(start) || isLeftoverGuess(start)) && (start).toDouble() >= 65536.0) {
			rejectGuessRange(client, start)
			return
		}
		val farBehind = isFarBeforeSeekTarget(start)
		// Live start as it was before this request; later checks compare against it.
		val liveStart = streamLiveStart
		// The first request that is neither a probe nor far behind the seek target becomes the
		// live start.
		if (liveStart < 0.0 && !isStreamProbeRange(start) && !farBehind) {
			streamLiveStart = start
		}
		val tinyHold = inSeekTinyHold()
		scrubJump = isScrubJump(start)
		val dualRead = (seekTargetOff).toDouble() >= 65536.0 && (start).toDouble() >= (seekTargetOff - DUAL_READ_SLACK).toDouble() && !isStreamProbeRange(start)
		val pastLive = dualRead && liveStart >= 0.0 && !nearOffset(start, liveStart) && (start).toDouble() > (liveStart).toDouble()
		if (scrubJump && !pastLive && !farBehind) {
			rangeOnlyMode = true
			commitLiveStart(start)
			seekTinyUntilMs = 0.0
			noteServeStart(start)
		}
		// The order matters: drop the old live offset, bump the generation so serves holding the
		// old one can tell they are outdated, then close the pipe and cancel pulls.
		if (pastLive || (dualRead && (liveStart < 0.0 || start >= liveStart))) {
			val pipeElsewhere = activePipeClient != null && (liveStart < 0.0 || !nearOffset(liveStart, start))
			if ((pastLive || pipeElsewhere) && !halfGuessHot()) {
				if (liveStart >= 0.0 && !nearOffset(liveStart, start)) {
					abandonOffset(liveStart)
				}
				streamPipeGen += 1
				closeActivePipeClient()
				cancelAllRangePulls("seek-correct")
			}
			streamLiveStart = start
			lastServeStart = start
			rangeOnlyMode = true
			seekTinyUntilMs = 0.0
			lastScrubMs = 0.0
			maybeAdoptIndexSeek(start)
		}
		if (!halfGuessHot() && !isHalfBitrateGuess(start) && dualRead && !farBehind && !isStreamProbeRange(start)) {
			// A request inside the prefetch window of the running pipe is closed with no reply.
			if (activePipeClient != null && targetPipeStart >= 0.0 && (start).toDouble() >= (targetPipeStart).toDouble() && (start).toDouble() < ((targetPipeStart + STREAM_PREFETCH_AHEAD)).toDouble()) {
				safeCloseSocket(client)
				return
			}
			targetPipeStart = start
		}
		if (!scrubJump && !isStreamProbeRange(start) && !shouldRewriteSeekStart(start)
			&& isStaleRequest(start)
		) {
			parkStaleClient(client, start)
			return
		}
		if (!pastLive && !tinyHold && !isStreamProbeRange(start) && !shouldRewriteSeekStart(start)
			&& (scrubJump || inSeekDebounce())
		) {
			inSeekDebounce()
			if (!waitSeekSettled(start)) {
				if (isStaleRequest(start)) {
					parkStaleClient(client, start)
					return
				}
				safeCloseSocket(client)
				return
			}
		}
		// Checked again because waiting for the seek to settle can make this request stale.
		if (!isStreamProbeRange(start) && !shouldRewriteSeekStart(start)
			&& isStaleRequest(start)
		) {
			parkStaleClient(client, start)
			return
		}
		val seekHold = inSeekHoldoff() || rangeOnlyMode
		val streamWindow = STREAM_SEED_WINDOW
		// Caps apply only when more than 8 windows remain, so tail reads near the end of the file
		// stay uncapped.
		val progressiveMax = if (seekHold) STREAM_PREFETCH_AHEAD else streamWindow
		if (!hasRange) {
			start = 0.0
			endIncl = if (streamMoovProbeDone && !seekHold) (rangeFileSize - 1) else (progressiveMax - 1)
			hasRange = true
		} else if (openEnded) {
			if (!streamMoovProbeDone || seekHold) {
				if (rangeFileSize - start > streamWindow * 8.0) {
					endIncl = start + progressiveMax - 1
				}
			}
		} else if (!streamMoovProbeDone || seekHold) {
			if ((endIncl - start + 1) > progressiveMax && (rangeFileSize - start) > streamWindow * 8.0) {
				endIncl = start + progressiveMax - 1
			}
		}
		if (endIncl >= rangeFileSize) endIncl = rangeFileSize - 1
		if (endIncl < start) endIncl = start

		// Tiny-hold, far-behind and hot-guess reads at or past 64 KiB get at most one FILL_CHUNK.
		if ((tinyHold || farBehind || halfGuessHot()) && !isStreamProbeRange(start) && (start).toDouble() >= 65536.0) {
			val capEnd = (start + FILL_CHUNK - 1)
			if (endIncl > capEnd) endIncl = capEnd
			if (endIncl >= rangeFileSize) endIncl = rangeFileSize - 1
			if (farBehind) {
				val nowGuess = System.currentTimeMillis()
				// Updates the timestamp at most once every 2 s.
				if ((nowGuess - lastGuessLogMs).toDouble() > 2000.0) {
					lastGuessLogMs = (nowGuess)
				}
			}
		}

		if (!isStreamProbeRange(start) && (start).toDouble() >= 65536.0) {
			expectPlayerSeek = false
		}
		val reqLen = endIncl - start + 1
		val probeRange = isStreamProbeRange(start)
		// Without a serve slot, a range is served only when fully cached and either a probe or at
		// least FILL_CHUNK long.
		serveOk = (hasRange && rangeFullyCached(start, endIncl)) && (probeRange || reqLen >= FILL_CHUNK)

		// Counts handlers in this section; always decremented in the finally below.
		httpWaiters.incrementAndGet()
		try {
			if (!serveOk) {
				if (httpServeSlots.tryAcquire()) {
					acquired = true
				} else {
					// With no free slot, serve the contiguous ready bytes: start 1000 with 500
					// ready gives 1000..1499, clamped to endIncl.
					val ready = bytesReadyAt(start)
					if (ready >= 1.0) {
						var partialEnd = start + ready - 1.0
						if (partialEnd > endIncl) partialEnd = endIncl
						if (partialEnd >= rangeFileSize) partialEnd = rangeFileSize - 1
						if (partialEnd >= start) {
							endIncl = partialEnd
							serveOk = true
						}
					}
					if (!serveOk) {
						// Otherwise poll every 20 ms for up to 800 ms for data or a slot.
						val deadline = System.currentTimeMillis() + 800.0
						while (!isStaleRequest(start) && rangeRunning) {
							val readyLater = bytesReadyAt(start)
							if (readyLater >= 1.0) {
								var lateEnd = start + readyLater - 1.0
								if (lateEnd > endIncl) lateEnd = endIncl
								if (lateEnd >= rangeFileSize) lateEnd = rangeFileSize - 1
								if (lateEnd >= start) {
									endIncl = lateEnd
									serveOk = true
								}
								break
							}
							if (httpServeSlots.tryAcquire()) {
								acquired = true
								break
							}
							if (System.currentTimeMillis() >= deadline) break
							try { Thread.sleep(20) } catch (ignored: Throwable) {
							}
						}
					}
				}
				if (acquired) serveOk = true
			}

			// Nothing to serve: reject guessed ranges, park stale ones, answer the rest with 204.
			if (!serveOk) {
				val previewEnd = (start + FILL_CHUNK - 1.0)
				val halfBlocked = isHalfBitrateGuess(start) && !halfGuessHot() && halfGuessPipeSuperseded() && rangeFullyCached(start, previewEnd)
				val guessBlocked = !isHalfBitrateGuess(start) && (isLeftoverGuess(start) || shouldRewriteSeekStart(start) || (isFarBeforeSeekTarget(start) && halfGuessPipeSuperseded() && !halfGuessHot()))
				if (!halfBlocked && !guessBlocked) {
					if (isStaleRequest(start)) {
						parkStaleClient(client, start)
					} else {
						writeText(client, "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n")
						safeCloseSocket(client)
					}
				} else {
					rejectGuessRange(client, start)
				}
				return
			}

			// Only a slot holder that is not a half-bitrate guess becomes the active pipe; the
			// finally clears it only if it is still this client.
			if (acquired && !isHalfBitrateGuess(start)) activePipeClient = client
			val pge = streamPipeGen

			if (!scrubJump && acquired) noteServeStart(start)
			// A read within the last 8 windows marks the moov probe done.
			val startupTailRequest = (rangeFileSize - start) <= streamWindow * 8.0
			if (startupTailRequest) streamMoovProbeDone = true
			// Background fill pauses while serving; the finally and the outer catch both restore
			// it.
			backgroundFillPaused = true
			try {
				if (hasRange) {
					serveRangeFrom(client, start, endIncl, pge)
				} else {
					serveProgressive(client, pge)
				}
			} finally {
				backgroundFillPaused = false
			}
			if (!isStaleRequest(start)) noteServeEnd(start, endIncl)
			if (streamDurationSec <= 0.0 && streamMoovProbeDone) refreshStreamDuration()
			if (acquired && !isStaleRequest(start) && streamMoovProbeDone && (rangeFileSize - start) > streamWindow * 8.0) {
				ensureIdlePrefetchRunning()
			}
		} finally {
			if (acquired) {
				if (activePipeClient == client) {
					activePipeClient = null
				}
				httpServeSlots.release()
			}
			httpWaiters.decrementAndGet()
		}
	} catch (err: Throwable) {
		backgroundFillPaused = false
		safeCloseSocket(client)
	}
}
