package uts.sdk.modules.natshareData

import io.dcloud.uts.NumberKt
import io.dcloud.uts.UTSAndroid
import java.io.IOException
import java.io.OutputStream
import java.net.Socket

fun serveRangeFrom(client: Socket, start: Number, endInclusive: Number, pipeGen: Int) {
	try {
		var start = start
		var endIncl = endInclusive
		// Clamps the request into the file: start to [0, size-1], end to [start, size-1]. With
		// size 1000, a request for 900-5000 becomes 900-999 with Content-Length 100.
		if (NumberKt.compareTo(start, 0.0) < 0) {
			start = 0.0
		}
		if (NumberKt.compareTo(start, rangeFileSize) >= 0) {
			start = NumberKt.minus(rangeFileSize, 1)
		}
		if (NumberKt.compareTo(endIncl, start) < 0) {
			endIncl = start
		}
		if (NumberKt.compareTo(endIncl, rangeFileSize) >= 0) {
			endIncl = NumberKt.minus(rangeFileSize, 1)
		}
		val cl = NumberKt.plus(NumberKt.minus(endIncl, start), 1.0)
		var h = "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + httpIntStr(start) + "-" + httpIntStr(endIncl) + "/" + httpIntStr(rangeFileSize) + "\r\n"
		h += "Content-Length: " + httpIntStr(cl) + "\r\n"
		h += "Accept-Ranges: bytes\r\n"
		h += "Content-Type: " + rangeMime + "\r\n"
		h += "Connection: close\r\n\r\n"
		val tNow = System.currentTimeMillis()
		if (NumberKt.compareTo(cl, 1048576.0) >= 0 || !NumberKt.numberEquals(start, lastHttp206Off) || NumberKt.compareTo(NumberKt.minus(tNow, lastHttp206LogMs), 2000.0) > 0) {
			lastHttp206Off = start
			lastHttp206LogMs = tNow
		}
		writeText(client, h)
		val outS = client.getOutputStream()
		// pipeStreamFrom takes an exclusive end, so the inclusive end is shifted by one; a 900-999
		// range pipes [900, 1000).
		pipeStreamFrom(outS, start, NumberKt.plus(endIncl, 1.0), pipeGen)
		safeCloseSocket(client)
	} catch (e: Throwable) {
		safeCloseSocket(client)
	}
}

fun serveProgressive(client: Socket, pipeGen: Int) {
	try {
		var h = "HTTP/1.1 200 OK\r\nAccept-Ranges: bytes\r\nContent-Length: " + httpIntStr(rangeFileSize) + "\r\n"
		h += "Content-Type: " + rangeMime + "\r\n"
		h += "Connection: close\r\n\r\n"
		writeText(client, h)
		val outS = client.getOutputStream()
		var bodyStart: Number = 0.0
		if (streamCacheHead != null && NumberKt.compareTo(streamCacheHeadEnd, 0.0) > 0) {
			outS.write(streamCacheHead!!)
			outS.flush()
			bodyStart = streamCacheHeadEnd
		}
		pipeStreamFrom(outS, bodyStart, rangeFileSize, pipeGen)
		safeCloseSocket(client)
	} catch (e: Throwable) {
		safeCloseSocket(client)
	}
}

@Throws(IOException::class)
fun pipeStreamFrom(out: OutputStream, start: Number, endExclusive: Number, pipeGen: Int) {
	var pos = start
	val chunk = STREAM_PIPE_CHUNK
	var stallRetries = 0
	while (rangeRunning && streamPipeGen == pipeGen && NumberKt.compareTo(pos, endExclusive) < 0) {
		var want = NumberKt.minus(endExclusive, pos)
		if (NumberKt.compareTo(want, chunk) >= 0) {
			want = chunk
		}
		if (NumberKt.compareTo(want, 0.0) <= 0) {
			break
		}
		val data = readStreamSlice(pos, want)
		// The read can block while bytes are fetched, so a newer request may have superseded this
		// one in the meantime.
		if (streamPipeGen != pipeGen) {
			break
		}
		if (data == null || data.size == 0) {
			// Empty reads are retried up to 20 times, 50 ms apart. After about one second without
			// data the body ends short of Content-Length.
			if (streamPipeGen != pipeGen || !rangeRunning || stallRetries >= 20) {
				break
			}
			stallRetries++
			try {
				Thread.sleep(50)
			} catch (e: Throwable) {
			}
			continue
		}
		// The retry budget applies to consecutive stalls only, so any delivered bytes reset it.
		stallRetries = 0
		out.write(data)
		out.flush()
		pos = NumberKt.plus(pos, data.size)
		// Advances only forward, and never into the tail cache, so serving the file's end does not
		// count as sequential progress.
		if (NumberKt.compareTo(pos, lastServeEndExcl) > 0 && (streamCacheTail == null || NumberKt.compareTo(pos, streamCacheTailStart) < 0)) {
			lastServeEndExcl = pos
		}
		if (NumberKt.compareTo(NumberKt.rem(pos, 8 * 1024 * 1024), data.size) < 0) {
		}
	}
	if (NumberKt.compareTo(pos, endExclusive) >= 0) {
		NumberKt.compareTo(endExclusive, rangeFileSize)
	}
}

/**
 * 取当前位置可用字节：缓存 > RAF 顺序段 > 按需拉取
 */
fun readStreamSlice(offset: Number, want: Number): ByteArray? {
	var want = want
	if (NumberKt.compareTo(want, 0.0) <= 0) {
		return null
	}
	// Cuts a read that straddles the tail cache at its start. With tailStart 1000, offset 900 and
	// want 256, only 100 bytes are read here; the next call is served from the tail.
	if (streamCacheTail != null && NumberKt.compareTo(offset, streamCacheTailStart) < 0 && NumberKt.compareTo(NumberKt.plus(offset, want), streamCacheTailStart) > 0) {
		want = NumberKt.minus(streamCacheTailStart, offset)
	}
	if (streamCacheTail != null && NumberKt.compareTo(offset, streamCacheTailStart) >= 0 && NumberKt.compareTo(NumberKt.plus(offset, want), NumberKt.plus(rangeFileSize, 0.0)) <= 0) {
		val tt = NumberKt.minus(offset, streamCacheTailStart).toInt()
		val ttl = want.toInt()
		if (tt >= 0 && tt + ttl <= streamCacheTail!!.size) {
			val outCt = ByteArray(ttl)
			System.arraycopy(streamCacheTail!!, tt, outCt, 0, ttl)
			return outCt
		}
	}
	val cached = tryReadStreamCache(offset, want)
	if (cached != null) {
		return cached
	}
	val fromFile = tryReadStreamFile(offset, want)
	if (fromFile != null) {
		return fromFile
	}
	val chunk = FILL_CHUNK
	// Fetches a whole aligned window and stores all of it, but returns only the asked slice. With
	// windowStart 0, offset 10, a 100-byte reply and want 50, bytes 10..59 are returned.
	val windowStart = alignDown(offset, chunk)
	val pullLen = preferredPullLen(windowStart, chunk)
	if (NumberKt.compareTo(pullLen, 0.0) <= 0) {
		return null
	}
	val reply = requestRangeBytes(windowStart, pullLen)
	if (reply != null && reply.ok && reply.data != null && reply.data!!.size != 0) {
		writeStreamAt(windowStart, reply.data!!)
		val replyLen = reply.data!!.size.toDouble()
		val needOff = NumberKt.minus(offset, windowStart)
		// A reply that ends before the needed offset yields nothing, and the caller treats that as
		// a stall.
		if (NumberKt.compareTo(needOff, replyLen) >= 0) {
			return null
		}
		val available = NumberKt.minus(replyLen, needOff)
		val sliceWant = if (NumberKt.compareTo(available, want) <= 0) available else want
		if (NumberKt.compareTo(needOff, 0.0) <= 0 && NumberKt.numberEquals(sliceWant, replyLen)) {
			return reply.data
		}
		val sliceOut = ByteArray(sliceWant.toInt())
		System.arraycopy(reply.data!!, needOff.toInt(), sliceOut, 0, sliceWant.toInt())
		return sliceOut
	}
	return null
}

fun tryReadStreamCache(offset: Number, length: Number): ByteArray? {
	if (NumberKt.compareTo(length, 0.0) <= 0) {
		return null
	}
	val end = NumberKt.plus(offset, length)
	if (streamCacheHead != null && NumberKt.compareTo(offset, 0.0) >= 0 && NumberKt.compareTo(end, NumberKt.plus(streamCacheHeadEnd, 0.0)) <= 0) {
		val off = offset.toInt()
		val len = length.toInt()
		val out = ByteArray(len)
		System.arraycopy(streamCacheHead!!, off, out, 0, len)
		return out
	}
	if (streamCacheTail != null && NumberKt.compareTo(offset, streamCacheTailStart) >= 0 && NumberKt.compareTo(end, NumberKt.plus(rangeFileSize, 0.0)) <= 0) {
		val off = NumberKt.minus(offset, streamCacheTailStart).toInt()
		val len = length.toInt()
		if (off >= 0 && off + len <= streamCacheTail!!.size) {
			val out = ByteArray(len)
			System.arraycopy(streamCacheTail!!, off, out, 0, len)
			return out
		}
	}
	return null
}

fun tryReadStreamFile(offset: Number, length: Number): ByteArray? {
	if (streamRaf == null || NumberKt.compareTo(length, 0.0) <= 0) {
		return null
	}
	var want = length
	// Below streamContiguousEnd the file is filled without gaps. Past it, only the filled prefix
	// is read unless the tail covers the request.
	if (NumberKt.compareTo(offset, streamContiguousEnd) < 0) {
		val frontAvail = NumberKt.minus(streamContiguousEnd, offset)
		if (NumberKt.compareTo(frontAvail, want) < 0) {
			want = frontAvail
		}
	} else if (streamCacheTail == null || NumberKt.compareTo(offset, streamCacheTailStart) < 0 || NumberKt.compareTo(NumberKt.plus(offset, want), NumberKt.plus(rangeFileSize, 0.0)) > 0) {
		want = filledPrefixLen(offset, want)
		if (NumberKt.compareTo(want, 0.0) <= 0) {
			return null
		}
	}
	// Seek and read share one file pointer, so they must run under the lock as a pair.
	streamRafLock.lock()
	try {
		val lenI = want.toInt()
		val buf = ByteArray(lenI)
		val baw = streamRaf!!
		baw.seek(offset.toLong())
		val got = baw.read(buf)
		// A short read, including -1 at end of file, is treated as not available.
		if (got < lenI) {
			return null
		}
		return buf
	} catch (e: Throwable) {
		return null
	} finally {
		streamRafLock.unlock()
	}
}

fun requestRangeBytes(offset: Number, length: Number): RangeReplyBox? {
	if (streamRelPath.length > 0) {
		val direct = nativePullRange(offset, length)
		if (direct != null) {
			return direct
		}
	}
	val cb = rangeNeedCb ?: return null
	// Ids come from an atomic counter, so concurrent waiters never collide in rangeReplies.
	val id = "r" + rangeSeq.getAndIncrement()
	UTSAndroid.getDispatcher("main").async({ _ ->
		try {
			cb.invoke(id, offset, length)
		} catch (e: Throwable) {
			// A throwing callback reports failure under the same id.
			fulfillRangeB64(id, false, "", "callback error")
		}
	})
	val timeout = NumberKt.plus(System.currentTimeMillis(), RANGE_WAIT_MS)
	// Polls every 15 ms until a done reply arrives, RANGE_WAIT_MS passes or rangeRunning clears.
	while (rangeRunning && NumberKt.compareTo(System.currentTimeMillis(), timeout) < 0) {
		val r = rangeReplies.remove(id)
		if (r != null && r.done) {
			return r
		}
		try {
			Thread.sleep(15)
		} catch (e: Throwable) {
		}
	}
	return null
}

/**
 * Big-endian, computed in doubles so values of 2^31 and above stay positive. Bytes 00 00 01 00
 * give 256.
 */
fun beU32(data: ByteArray, index: Int): Number {
	return (u8At(data, index) + 0.0) * 16777216.0 + (u8At(data, index + 1) + 0.0) * 65536.0 + (u8At(data, index + 2) + 0.0) * 256.0 + (u8At(data, index + 3) + 0.0)
}

fun beU64(data: ByteArray, index: Int): Number {
	return NumberKt.plus(NumberKt.times(beU32(data, index), 4294967296.0), beU32(data, index + 4))
}

fun tryParseMp4Duration(data: ByteArray?): Number {
	if (data == null) {
		return 0.0
	}
	val len = data.size
	if (len < 32) {
		return 0.0
	}
	var i = 0
	// Scans byte by byte for the mvhd type. Version 1 holds the timescale at +24 and a 64-bit
	// duration at +28; version 0 holds them at +16 and +20. A timescale of 1000 with duration
	// 90000 gives 90 s.
	while (i <= len - 24) {
		if (u8At(data, i) == 'm'.toInt() && u8At(data, i + 1) == 'v'.toInt() && u8At(data, i + 2) == 'h'.toInt() && u8At(data, i + 3) == 'd'.toInt()) {
			val ver = u8At(data, i + 4)
			var ts : Number = 0.0
			var du : Number = 0.0
			if (ver == 1) {
				if (i + 36 > len) {
					break
				}
				ts = beU32(data, i + 24)
				du = beU64(data, i + 28)
			} else {
				if (i + 24 > len) {
					break
				}
				ts = beU32(data, i + 16)
				du = beU32(data, i + 20)
			}
			if (NumberKt.compareTo(ts, 1.0) >= 0 && NumberKt.compareTo(du, 0.0) > 0) {
				val sec = NumberKt.div(du, ts)
				// Results outside 0.2 s to one day are taken as false matches, and the scan goes
				// on.
				if (NumberKt.compareTo(sec, 0.2) >= 0 && NumberKt.compareTo(sec, 86400.0) <= 0) {
					return sec
				}
			}
		}
		i++
	}
	return 0.0
}

fun alignFillChunk(off: Number): Number {
	var outN = off
	val chunk = FILL_CHUNK
	// Rounds down to a multiple of FILL_CHUNK, clamped to [FILL_CHUNK, size - FILL_CHUNK]. An
	// offset of 2.5 chunks becomes 2 chunks.
	if (NumberKt.compareTo(outN, chunk) >= 0 && NumberKt.compareTo(rangeFileSize, chunk) > 0) {
		val q = NumberKt.div(outN, chunk).toInt()
		outN = NumberKt.times(q.toDouble(), chunk)
		if (NumberKt.compareTo(outN, chunk) < 0) {
			outN = chunk
		}
		if (NumberKt.compareTo(outN, NumberKt.minus(rangeFileSize, chunk)) >= 0) {
			outN = NumberKt.minus(rangeFileSize, chunk)
		}
		if (NumberKt.compareTo(outN, 0.0) < 0) {
			outN = 0.0
		}
	}
	return outN
}

fun mp4FindBox(data: ByteArray, from: Int, to: Int, c0: Int, c1: Int, c2: Int, c3: Int): Int {
	if (from < 0 || to > data.size) {
		return -1
	}
	var p: Number = from
	// The size is checked before the type, so one malformed box ends the walk with -1.
	while (p.toInt() >= 0 && p.toInt() + 8 <= to) {
		val sz = mp4BoxSize(data, p.toInt())
		if (NumberKt.compareTo(sz, 8.0) < 0) {
			return -1
		}
		val end = mp4BoxEnd(p.toInt(), sz, to)
		if (end < 0) {
			return -1
		}
		if (mp4TypeIs(data, p.toInt(), c0, c1, c2, c3)) {
			return p.toInt()
		}
		p = end
	}
	return -1
}

fun mp4TypeIs(data: ByteArray, off: Int, c0: Int, c1: Int, c2: Int, c3: Int): Boolean {
	if (off < 0 || off + 8 > data.size) {
		return false
	}
	return u8At(data, off + 4) == c0 && u8At(data, off + 5) == c1 && u8At(data, off + 6) == c2 && u8At(data, off + 7) == c3
}

fun mp4BoxEnd(off: Int, size: Number, limit: Int): Int {
	if (off < 0 || NumberKt.compareTo(size, 8.0) < 0) {
		return -1
	}
	val end = NumberKt.plus(off + 0.0, size)
	// Rejects boxes that pass the limit, fail to advance, or exceed the Int range.
	if (NumberKt.compareTo(end, limit + 0.0) > 0 || NumberKt.compareTo(end, off + 0.0) <= 0 || NumberKt.compareTo(end, 2147483640.0) > 0) {
		return -1
	}
	return end.toInt()
}

/** 返回 off 处 box 的大小（含 64 位扩展大小；0 表示延伸到数据末尾），无效时为 0 */
fun mp4BoxSize(data: ByteArray, off: Int): Number {
	if (off < 0 || off + 8 > data.size) {
		return 0.0
	}
	var sz = beU32(data, off)
	if (NumberKt.numberEquals(sz, 1.0)) {
		if (off + 16 > data.size) {
			return 0.0
		}
		sz = beU64(data, off + 4)
	}
	if (NumberKt.numberEquals(sz, 0.0)) {
		sz = data.size - off + 0.0
	}
	if (NumberKt.compareTo(sz, data.size - off + 0.0) > 0) {
		return 0.0
	}
	if (NumberKt.compareTo(sz, 8.0) < 0 || NumberKt.compareTo(sz, 2147483640.0) > 0) {
		return 0.0
	}
	return sz
}

/** 按已知时长把时间线性换算为字节偏移，条件不足时返回 0 */
fun linearSeekOffset(tSec: Number): Number {
	if (NumberKt.compareTo(tSec, 0.2) <= 0 || NumberKt.compareTo(streamDurationSec, 0.2) <= 0 || NumberKt.compareTo(rangeFileSize, 64 * 1024) <= 0) {
		return 0.0
	}
	// With a 100 s duration and a 200 MB file, t = 25 maps to 50 MB before alignment.
	return alignFillChunk(NumberKt.times(NumberKt.div(tSec, streamDurationSec), rangeFileSize))
}
