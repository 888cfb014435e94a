package uts.sdk.modules.natshareData

import io.dcloud.uts.*

// MP4 stream helpers: locating MP4 boxes, mapping a sample time to a byte offset,
// and warming the stream cache.
private var rangeRunning: Boolean = false
private var rangeFileSize: Number = 0
private var streamRelPath: String = ""
private var streamCacheHead: ByteArray? = null
private var streamCacheTail: ByteArray? = null
private var streamCacheHeadEnd: Number = 0
private var streamCacheTailStart: Number = 0
private var streamCacheReady: Boolean = false
private var streamMoovProbeDone: Boolean = false
private var streamDurationSec: Number = 0
private var streamLiveStart: Number = 0
private var seekTargetFromMoov: Boolean = false
private var seekTargetOff: Number = 0
private val WARM_HEAD: Int = 12 * 1024 * 1024
private val WARM_TAIL: Int = 48 * 1024 * 1024
private val DUAL_READ_SLACK: Number = 2 * (1024 * 1024)
private val STREAM_SEED_WINDOW: Int = 2048 * 1024

// Returns the offset of a moov box that runs exactly to the end of the buffer.
fun mp4FindMoovAtTailEnd(data: ByteArray): Int {
	val n = data.size
	val m = mp4FindBox(data, 0, n, 0x6d, 0x6f, 0x6f, 0x76)
	if (m >= 0 && mp4BoxEnd(m, mp4BoxSize(data, m), n) == n) return m
	var off = 0
	while (off + 8 <= n) {
		if (mp4TypeIs(data, off, 0x6d, 0x6f, 0x6f, 0x76)) {
			val sz = mp4BoxSize(data, off)
			if (sz >= 32 && mp4BoxEnd(off, sz, n) == n) {
				return off
			}
		}
		off++
	}
	return m
}

fun mp4SttsSample(data: ByteArray, sttsOff: Int, mediaTime: Number): Number {
	var remaining = mediaTime
	val n = data.size
	val end = mp4BoxEnd(sttsOff, mp4BoxSize(data, sttsOff), n)
	// The box header has 16 bytes: size, type, version/flags, then the entry count at +12.
	if (end < 0 || sttsOff + 16 > end) return 0.0
	val entryCount = beU32(data, sttsOff + 12)
	var pos = sttsOff + 16
	var i: Number = 0.0
	var sampleIndex: Number = 0.0
	// Each entry is (sample count, delta). Example: entries (100,512),(50,1024) and mediaTime
	// 60000 give 60000-51200=8800, 8800/1024=8, so sample 108. A time past the end yields the
	// total sample count.
	while (i < entryCount && pos + 8 <= end) {
		val sampleCount = beU32(data, pos)
		pos += 4
		val delta = beU32(data, pos)
		pos += 4
		val span = sampleCount * delta
		if (delta >= 1 && remaining < span) {
			val steps = (remaining / delta).toInt()
			sampleIndex = sampleIndex + steps
			return sampleIndex
		}
		remaining = remaining - span
		sampleIndex = sampleIndex + sampleCount
		i = i + 1
	}
	return sampleIndex
}

fun mp4SampleToOffset(data: ByteArray, stscOff: Int, stszOff: Int, stcoOff: Int, co64: Boolean, sample: Number): Number {
	var sampleIndex = sample
	val n = data.size
	if (stscOff < 0 || stszOff < 0 || stcoOff < 0) return 0.0
	val stscEnd = mp4BoxEnd(stscOff, mp4BoxSize(data, stscOff), n)
	val stszEnd = mp4BoxEnd(stszOff, mp4BoxSize(data, stszOff), n)
	val stcoEnd = mp4BoxEnd(stcoOff, mp4BoxSize(data, stcoOff), n)
	if (stscEnd < 0 || stszEnd < 0 || stcoEnd < 0) return 0.0
	// Any malformed or short table makes the result 0, which callers reject as "no offset".
	if (stscOff + 16 > stscEnd || stszOff + 20 > stszEnd || stcoOff + 16 > stcoEnd) return 0.0
	val stsc0 = beU32(data, stscOff + 12)
	val stsz0 = beU32(data, stszOff + 12)
	val fixedSz = beU32(data, stszOff + 16)
	val chunkCount = beU32(data, stcoOff + 12)
	if (stsc0 < 1 || chunkCount < 1 || sampleIndex < 0) return 0.0
	var foundChunk: Number = 1.0
	var firstSample: Number = 0.0
	var se: Number = 0.0
	// Each entry is 12 bytes with a 1-based first chunk; the last run extends through chunkCount.
	while (se < stsc0) {
		val p = stscOff + 16 + (se * 12).toInt()
		if (p + 12 > stscEnd) break
		val first = beU32(data, p)
		val spc = beU32(data, p + 4)
		// The run ends where the next stsc entry starts, or after the last chunk.
		val next = stscOff + 16 + ((se + 1) * 12).toInt()
		val firstNext: Number = if (se + 1 < stsc0 && next + 4 <= stscEnd) {
			beU32(data, next)
		} else {
			chunkCount + 1
		}
		if (spc < 1 || firstNext < first) break
		val chunksInRun = firstNext - first
		val runSamples = chunksInRun * spc
		if (sampleIndex < runSamples) {
			// Example: 10 samples per chunk and 25 samples into a run that starts at chunk 3 give
			// chunk 5, sample 5 within it.
			val steps = (sampleIndex / spc).toInt()
			foundChunk = first + steps
			val runsBefore = steps.toDouble()
			firstSample = sampleIndex - runsBefore * spc
			break
		}
		sampleIndex = sampleIndex - runSamples
		se = se + 1
	}
	val chunkIdx = foundChunk - 1
	if (chunkIdx < 0 || chunkIdx >= chunkCount) return 0.0
	var chunkOff: Number = 0.0
	if (co64) {
		val pos = (stcoOff + 16.0) + chunkIdx * 8
		// The position must stay within Int range before toInt.
		if (pos < 0 || pos + 8.0 > stcoEnd || pos > 2.14748364E9) return 0.0
		chunkOff = beU64(data, pos.toInt())
	} else {
		val pos = (stcoOff + 16.0) + chunkIdx * 4
		if (pos < 0 || pos + 4.0 > stcoEnd || pos > 2.14748364E9) return 0.0
		chunkOff = beU32(data, pos.toInt())
	}
	var sampleOffset: Number = 0.0
	var j: Number = 0.0
	// The sizes of the samples that precede it in the chunk are summed. A nonzero value at +12
	// means every sample has that size. Otherwise per-entry sizes at +20 are read, bounded by the
	// count at +16.
	while (j < firstSample) {
		if (stsz0 >= 1) {
			sampleOffset = sampleOffset + stsz0
		} else {
			val globalSample = sample - firstSample + j
			val idx = globalSample.toInt()
			if (idx < 0 || idx + 0.0 >= fixedSz) {
				break
			}
			val e = stszOff + 20 + idx * 4
			if (e + 4 > stszEnd) break
			sampleOffset = sampleOffset + beU32(data, e)
		}
		j = j + 1
	}
	return chunkOff + sampleOffset
}

fun tryParseMp4SeekOffset(tSec: Number): Number {
	val tail = streamCacheTail ?: return 0.0
	if (tSec <= 0.2) return 0.0
	val n = tail.size
	var moov = mp4FindMoovAtTailEnd(tail)
	var moovEnd = 0
	var p = 0
	if (moov >= 0) {
		moovEnd = mp4BoxEnd(moov, mp4BoxSize(tail, moov), n)
		if (moovEnd >= 0) {
			p = moov + 8
		} else {
			moovEnd = n
		}
	} else {
		moovEnd = n
	}
	while (p >= 0 && p + 8 <= moovEnd) {
		if (!mp4TypeIs(tail, p, 0x74, 0x72, 0x61, 0x6b)) {
			p = mp4BoxEnd(p, mp4BoxSize(tail, p), moovEnd)
			continue
		}
		val trakEnd = mp4BoxEnd(p, mp4BoxSize(tail, p), moovEnd)
		if (trakEnd < 0) break
		var off = p + 8
		var mdia = mp4FindBox(tail, off, trakEnd, 0x6d, 0x64, 0x69, 0x61)
		if (mdia < 0) {
			p = trakEnd
			continue
		}
		var mdiaEnd = mp4BoxEnd(mdia, mp4BoxSize(tail, mdia), n)
		if (mdiaEnd < 0) {
			p = trakEnd
			continue
		}
		mdia += 8
		val hdlr = mp4FindBox(tail, mdia, mdiaEnd, 0x68, 0x64, 0x6c, 0x72)
		if (hdlr < 0 || hdlr + 24 > n) {
			p = trakEnd
			continue
		}
		// Only tracks whose handler type spells "vide" are used.
		if (u8At(tail, hdlr + 16) != 'v'.code || u8At(tail, hdlr + 17) != 'i'.code || u8At(tail, hdlr + 18) != 'd'.code || u8At(tail, hdlr + 19) != 'e'.code) {
			p = trakEnd
			continue
		}
		val mdhd = mp4FindBox(tail, mdia, mdiaEnd, 0x6d, 0x64, 0x68, 0x64)
		if (mdhd < 0) {
			p = trakEnd
			continue
		}
		var timescale: Number = 0.0
		// Version 1 mdhd has 64-bit times, so the timescale sits at +28 instead of +20.
		val mv = u8At(tail, mdhd + 8)
		if (mv == 1) {
			if (mdhd + 32 > n) {
				p = trakEnd
				continue
			}
			timescale = beU32(tail, mdhd + 28)
		} else {
			if (mdhd + 24 > n) {
				p = trakEnd
				continue
			}
			timescale = beU32(tail, mdhd + 20)
		}
		if (timescale < 1 || timescale > 10000000) {
			p = trakEnd
			continue
		}
		var minf = mp4FindBox(tail, mdia, mdiaEnd, 0x6d, 0x69, 0x6e, 0x66)
		if (minf < 0) {
			p = trakEnd
			continue
		}
		var minfEnd = mp4BoxEnd(minf, mp4BoxSize(tail, minf), n)
		if (minfEnd < 0) {
			p = trakEnd
			continue
		}
		minf += 8
		var stbl = mp4FindBox(tail, minf, minfEnd, 0x73, 0x74, 0x62, 0x6c)
		if (stbl < 0) {
			p = trakEnd
			continue
		}
		val stblEnd = mp4BoxEnd(stbl, mp4BoxSize(tail, stbl), n)
		if (stblEnd < 0) {
			p = trakEnd
			continue
		}
		stbl += 8
		val stts = mp4FindBox(tail, stbl, stblEnd, 0x73, 0x74, 0x74, 0x73)
		val stsc = mp4FindBox(tail, stbl, stblEnd, 0x73, 0x74, 0x73, 0x63)
		val stsz = mp4FindBox(tail, stbl, stblEnd, 0x73, 0x74, 0x73, 0x7a)
		val stco = mp4FindBox(tail, stbl, stblEnd, 0x73, 0x74, 0x63, 0x6f)
		var co64 = false
		// Fall back to 64-bit chunk offsets when there is no stco box.
		val stcoF: Int = if (stco >= 0) {
			stco
		} else {
			val s64 = mp4FindBox(tail, stbl, stblEnd, 0x63, 0x6f, 0x36, 0x34)
			if (s64 < 0) {
				p = trakEnd
				continue
			}
			co64 = true
			s64
		}
		if (stts < 0 || stsc < 0 || stsz < 0 || stcoF < 0) {
			p = trakEnd
			continue
		}
		val mediaTime = tSec * timescale
		val sampleIndex = mp4SttsSample(tail, stts, mediaTime)
		val byteOff = mp4SampleToOffset(tail, stsc, stsz, stcoF, co64, sampleIndex)
		// The first video track giving an offset of at least 64 KiB that lies inside the file
		// wins.
		if (byteOff >= 65536 && byteOff < rangeFileSize) {
			return alignFillChunk(byteOff)
		}
		p = trakEnd
	}
	return 0.0
}

fun shouldRewriteSeekStart(start: Number): Boolean {
	// A rewrite happens only when the live position matches the moov-derived target and the
	// request lands more than 2 MiB before it.
	if (!seekTargetFromMoov || seekTargetOff < 65536) return false
	if (streamLiveStart < 0 || !nearOffset(streamLiveStart, seekTargetOff)) return false
	if (start < 0 || start < 65536) return false
	if (streamCacheTail != null && start >= streamCacheTailStart) return false
	if (rangeFileSize > 0) {
		// 8 x 2 MiB = 16 MiB; requests within the last 16 MiB of the file are left alone.
		val seedTail = STREAM_SEED_WINDOW * 8.0
		if (rangeFileSize - start <= seedTail) return false
	}
	return start < seekTargetOff - DUAL_READ_SLACK
}

fun refreshStreamDuration() {
	// Tail, then head, then a direct read of up to the last 48 MiB are tried. A failed parse keeps
	// the previous duration.
	var dur = tryParseMp4Duration(streamCacheTail)
	if (dur <= 0) {
		dur = tryParseMp4Duration(streamCacheHead)
	}
	if (dur <= 0 && rangeFileSize > 0) {
		var tail: Number = WARM_TAIL
		if (tail > rangeFileSize) tail = rangeFileSize
		val tailOff = rangeFileSize - tail
		dur = tryParseMp4Duration(tryReadStreamFile(tailOff, tail))
	}
	if (dur > 0) {
		streamDurationSec = dur
	}
}

fun ensureStreamCacheWarm(): Boolean {
	if (streamCacheReady) return true
	if (rangeFileSize <= 0 || streamRelPath.length == 0 || !rangeRunning) return false
	var head: Number = WARM_HEAD
	if (head > rangeFileSize) head = rangeFileSize
	var reply = nativePullRange(0.0, head)
	// rangeRunning is rechecked after every blocking step so a stop mid-warm leaves the cache not
	// ready.
	if (!rangeRunning) return false
	val firstData = reply?.data
	if (reply == null || !reply.ok || firstData == null || firstData.isEmpty()) {
		reply?.error
		// A single retry follows after 200 ms.
		try {
			Thread.sleep(200L)
		} catch (_: Throwable) {
		}
		if (!rangeRunning) return false
		reply = nativePullRange(0.0, head)
	}
	if (!rangeRunning) return false
	val replyData = reply?.data
	if (reply == null || !reply.ok || replyData == null || replyData.isEmpty()) {
		reply?.error
		reply?.data?.size?.toString()
		return false
	}
	streamCacheHead = replyData
	streamCacheHeadEnd = replyData.size
	writeStreamAt(0.0, streamCacheHead!!)
	if (!rangeRunning) return false
	warmTailChunked()
	if (!rangeRunning) return false
	// Ready is set before the duration refresh; the moov probe counts as done only with both a
	// tail and a duration.
	streamCacheReady = true
	refreshStreamDuration()
	if (streamCacheTail != null && streamDurationSec > 0) {
		streamMoovProbeDone = true
	}
	return true
}
