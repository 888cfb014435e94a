package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

// In-memory head cache [0, streamCacheHeadEnd).
var streamCacheHead: ByteArray? = null
var streamCacheHeadEnd: Number = 0
// In-memory tail cache [streamCacheTailStart, rangeFileSize).
var streamCacheTail: ByteArray? = null
var streamCacheTailStart: Number = 0
// Stream duration in seconds; 0 if unknown.
var streamDurationSec: Number = 0

// Sparse temp file sized to the whole resource, written by offset.
var streamRaf: RandomAccessFile? = null
var streamFilePath: String = ""
var streamFileUrl: String = ""

// Set once the shutdown hook that wipes the temp files is registered.
var tempWipeArmed = false
var streamCacheReady = false
// End of the gap-free prefix written from offset 0.
var streamContiguousEnd: Number = 0
// End of the filled run past a hole after streamContiguousEnd; 0 when there is none.
var streamIslandEnd: Number = 0
var lastScrubMs: Number = 0.0
// Live player read offset; -1 when unset.
var streamLiveStart: Number = -1.0
var backgroundFillPaused = false
var idlePrefetchRunning = false
// Serializes seek+write on streamRaf.
val streamRafLock = ReentrantLock()
var lastServeEndExcl: Number = 0     // largest end+1 recorded by noteServeEnd
/**
 * -1 means unset, the value clearStreamCache restores.
 */
var abandoned0: Number = -1.0
var abandoned1: Number = -1.0
var abandoned2: Number = -1.0
var abandoned3: Number = -1.0

// Reset all stream cache and seek state and delete the stream temp file.
fun clearStreamCache() {
  streamCacheReady = false
  streamCacheHead = null; streamCacheHeadEnd = 0
  streamCacheTail = null; streamCacheTailStart = 0
  streamDurationSec = 0; streamContiguousEnd = 0
  closeStreamRaf(true)
  backgroundFillPaused = false; rangeOnlyMode = false
  expectPlayerSeek = false; expectSeekUntilMs = 0.0; seekTinyUntilMs = 0.0
  seekTargetOff = 0.0; seekTargetFromMoov = false; seekLinearOff = 0.0
  halfGuessServed = false; lastHalfGuessMs = 0.0
  targetPipeStart = -1.0; lastServeStart = -1.0; streamLiveStart = -1.0
  abandoned0 = -1.0; abandoned1 = -1.0; abandoned2 = -1.0; abandoned3 = -1.0
  activePipeClient = null
  streamMoovProbeDone = false; idlePrefetchRunning = false
  lastServeEndExcl = 0.0
  streamIslandEnd = 0.0; lastScrubMs = 0.0; lastStaleDropLogMs = 0.0; lastStaleDropOff = -1.0
  lastGuessLogMs = 0.0
  recentServeIdx = 0
  // These pages describe the old file; left set, they would report regions of a new file as
  // cached.
  streamFilledPages.clear()
}

// Hook JVM shutdown once to wipe the temp files on exit.
fun armTempWipeOnExit() {
  // Repeated calls register only one hook.
  if (tempWipeArmed) return
  tempWipeArmed = true
  Runtime.getRuntime().addShutdownHook(TempWipeHook())
}

// Delete everything inside dir, keeping dir itself.
fun wipeChildren(dir: File) {
  if (!dir.exists()) return
  // list() returns null when dir is not a directory or cannot be read.
  val names = dir.list() ?: return
  for (name in names) {
    val f = File(dir, name)
    // Recurse first, because File.delete fails on a directory that still has entries.
    if (f.isDirectory()) wipeChildren(f)
    f.delete()
  }
}

// Named subdirectory of the external cache dir, or of the internal one if there is none.
fun cacheDirFile(name: String): File? {
  val ctx = UTSAndroid.getAppContext() ?: return null
  // The external cache dir can be null when shared storage is unavailable.
  val dir = ctx.getExternalCacheDir() ?: ctx.getCacheDir() ?: return null
  return File(dir, name)
}

// Close the stream file and wipe the open-play temp dirs now.
fun clearOpenPlayTemp() {
  // A failure to arm the hook must not stop the wipe below.
  try { armTempWipeOnExit() } catch (_: Throwable) {}
  // Release the handle and clear the path before the directory holding the file is wiped.
  closeStreamRaf(true)
  cacheDirFile("natshare-open")?.let { wipeChildren(it) }
  cacheDirFile("natshare-stream")?.let { wipeChildren(it) }
}

/**
 * Always drops the path and URL. With deleteFile false the file stays on disk but is no longer
 * referenced.
 */
fun closeStreamRaf(deleteFile: Boolean) {
  try { streamRaf?.close() } catch (_: Throwable) {}
  streamRaf = null
  if (deleteFile && streamFilePath.isNotEmpty()) {
    try { File(streamFilePath).let { if (it.exists()) it.delete() } } catch (_: Throwable) {}
  }
  streamFilePath = ""
  streamFileUrl = ""
}

// Create/allocate temp file matching full resource length. Safe re-reads by offset.
fun openStreamRaf(): Boolean {
  closeStreamRaf(true)
  if (rangeFileSize <= 0) return false
  return try {
    val ctx = UTSAndroid.getAppContext() ?: return false
    val dir = ctx.getExternalCacheDir() ?: ctx.getCacheDir() ?: return false
    val root = File(dir, "natshare-stream")
    if (!root.exists()) root.mkdirs()
    val f = File(root, "play.mp4")
    // A fresh file each time. setLength leaves unwritten bytes undefined, so only ranges recorded
    // by streamContiguousEnd and streamFilledPages hold data.
    if (f.exists()) f.delete()
    val raf = RandomAccessFile(f, "rw")
    raf.setLength(rangeFileSize.toLong())
    streamRaf = raf
    streamFilePath = f.absolutePath
    streamFileUrl = "file://" + streamFilePath
    streamContiguousEnd = 0.0
    true
  } catch (e: Throwable) {
    closeStreamRaf(true)
    false
  }
}

fun writeStreamAt(offset: Number, data: ByteArray) {
  if (streamRaf == null || data.size == 0) return
  streamRafLock.lock()
  try {
    // The file has one shared pointer, so seek and write must stay together under the lock.
    streamRaf!!.seek(offset.toLong())
    streamRaf!!.write(data)
    val end = offset + data.size.toDouble()
    // Extend the gap-free prefix when this write touches its end.
    if (offset <= streamContiguousEnd && end > streamContiguousEnd) streamContiguousEnd = end
    // E.g. prefix end 1000, then a write of 500 at 2000 sets the island end to 2500. A write of
    // 500 at 2500 moves it to 3000, and one at 4000 replaces it.
    if (offset > streamContiguousEnd) {
      // Past a hole: start, extend or move the island.
      if (streamIslandEnd <= streamContiguousEnd) streamIslandEnd = end
      else if (offset <= streamIslandEnd && end > streamIslandEnd) streamIslandEnd = end
      else if (offset > streamIslandEnd) streamIslandEnd = end
    } else if (streamContiguousEnd >= streamIslandEnd && streamIslandEnd > 0) {
      // The prefix has caught up with the island.
      streamIslandEnd = 0.0
    }
    // Reached only after a successful write, so a failed write never marks pages.
    markStreamFilled(offset, data.size.toDouble())
  } catch (e: Throwable) {
    // write failed: leave the gap unfilled
  } finally {
    streamRafLock.unlock()
  }
}

// Mark every page lying wholly inside [offset, offset+length) as filled.
val streamFilledPages = ConcurrentHashMap<String, String>()

/**
 * Partial pages at both ends stay unmarked. If STREAM_PAGE were 100, offset 50 with length 200
 * (end 250) marks only page 1, [100,200).
 */
fun markStreamFilled(offset: Number, length: Number) {
  if (length <= 0) return
  val end = offset + length
  var page = offset.div(STREAM_PAGE).toInt()
  // round up to the first page starting at or after offset
  if (offset > page.toDouble() * STREAM_PAGE.toDouble()) page += 1
  while ((page + 1).toDouble() * STREAM_PAGE.toDouble() <= end) {
    streamFilledPages[page.toString()] = "1"
    page += 1
  }
}

/**
 * Every page the span touches must be marked. Because only wholly written pages get marked, true
 * means every byte was written.
 */
fun streamRegionFilled(offset: Number, length: Number): Boolean {
  if (length <= 0) return false
  val endIncl = offset + length - 1.0
  var page = offset.div(STREAM_PAGE).toInt()
  val lastPage = endIncl.div(STREAM_PAGE).toInt()
  while (page <= lastPage) {
    if (streamFilledPages[page.toString()] == null) return false
    page += 1
  }
  return true
}

// True if [start,endIncl] can be served from the memory head/tail or the sparse file.
// Head = prefix from 0 only. Tail = suffix to EOF. No holes in RAF for the span.
fun rangeFullyCached(start: Number, endIncl: Number): Boolean {
  if (endIncl < start) return false
  val len = endIncl - start + 1.0
  if (streamCacheHead != null && start >= 0 && start + len <= streamCacheHeadEnd) return true
  if (streamCacheTail != null && start >= streamCacheTailStart && start + len <= rangeFileSize) return true
  // Inside the contiguous prefix, or every page of the span filled.
  if (start < streamContiguousEnd && start + len <= streamContiguousEnd) return true
  return streamRegionFilled(start, len)
}

// Bytes immediately readable at `start`. 0 if nothing ready there.
fun bytesReadyAt(start: Number): Number {
  if (start < 0 || start >= rangeFileSize) return 0.0
  // Checked first because the tail runs to end of file, giving the longest answer.
  if (streamCacheTail != null && start >= streamCacheTailStart) {
    return rangeFileSize - start
  }
  if (start < streamContiguousEnd) return streamContiguousEnd - start
  // Reached only when the head extends past the contiguous prefix.
  if (start < streamCacheHeadEnd) return streamCacheHeadEnd - start
  // Otherwise count filled pages from start.
  return filledPrefixLen(start, STREAM_SEED_WINDOW)
}

// Round pos down to a multiple of step; 0 when either is not positive.
fun alignDown(pos: Number, step: Number): Number {
  if (pos <= 0 || step <= 0) return 0.0
  return (pos.div(step).toInt()).toDouble() * step
}

// Length of the run of filled pages starting at offset, capped at length.
fun filledPrefixLen(offset: Number, length: Number): Number {
  if (length <= 0) return 0.0
  val last = offset + length - 1.0
  var page = offset.div(STREAM_PAGE).toInt()
  val end = last.div(STREAM_PAGE).toInt()
  if (streamFilledPages[page.toString()] == null) return 0.0
  // Bytes from offset to the end of its page. With a page of 100, offset 150 gives 50, and each
  // further filled page adds 100.
  var covered = ((page + 1).toDouble() * STREAM_PAGE.toDouble()).minus(offset)
  page += 1
  while (page <= end) {
    if (streamFilledPages[page.toString()] == null) break
    covered = ((page + 1).toDouble() * STREAM_PAGE.toDouble()).minus(offset)
    page += 1
  }
  // The last page can reach past offset+length, so cap the total at length.
  val out: Number = if (covered > length) length else covered
  if (out < 0) return 0.0
  return out
}

// Pull size at pos: one FILL_CHUNK, clipped to the cached tail start (or end of file).
// `_want` is not used.
fun preferredPullLen(pos: Number, _want: Number): Number {
  var limit: Number = rangeFileSize
  // Bytes from the tail start on are already in memory, so pulls stop there.
  if (streamCacheTailStart > 0 && streamCacheTailStart < rangeFileSize) limit = streamCacheTailStart
  if (pos >= limit) return 0.0
  val n: Number = FILL_CHUNK
  // E.g. limit 1000 and pos 900 return 100 whenever FILL_CHUNK exceeds 100.
  if ((pos + n) > limit) return limit - pos
  return n
}

// Hand the stream file URL to the ready callback on the main thread.
fun notifyStreamFileReady() {
  // Snapshot both before dispatch, so a later closeStreamRaf, which clears streamFileUrl, cannot
  // change what the callback receives.
  val u = streamFileUrl
  val cb = streamFileReadyCb
  if (cb == null) return
  UTSAndroid.getDispatcher("main").async({ _ ->
    try { cb(u) } catch (_: Throwable) {}
  })
}

// Record the end of a served range as the base for prefetch. Only ranges before the
// cached tail count; when the file size is known, only reads of at most
// 2*STREAM_SEED_WINDOW that start more than 8*STREAM_SEED_WINDOW before the end.
fun noteServeEnd(start: Number, endInclusive: Number) {
  if (start < 0 || endInclusive < start) return
  if (streamCacheTail != null && start >= streamCacheTailStart) return
  val remainThresh: Int = 8 * STREAM_SEED_WINDOW
  if (rangeFileSize > 0 && (rangeFileSize - start) <= remainThresh) return
  val spanThresh: Int = 2 * STREAM_SEED_WINDOW
  // With rangeFileSize 0, rangeFileSize - start is never above remainThresh, so long spans still
  // count while the size is unknown.
  if ((endInclusive - start + 1.0) > spanThresh && (rangeFileSize - start) > remainThresh) return
  val e = endInclusive + 1.0
  // Only grows; clearStreamCache resets it to 0.
  if (e > lastServeEndExcl) lastServeEndExcl = e
}

fun prefetchTargetEnd(): Number {
  // STREAM_PREFETCH_AHEAD past the last serve end, or past the live start if nothing was served.
  val base: Number = if (lastServeEndExcl <= 0 && streamLiveStart > 0) streamLiveStart
    else lastServeEndExcl
  var target = base + STREAM_PREFETCH_AHEAD
  if (target > rangeFileSize) target = rangeFileSize
  if (streamCacheTailStart > 0 && target > streamCacheTailStart) target = streamCacheTailStart
  return target
}

// Next offset to pull: the island end or live start while the player reads away from the
// contiguous end, else the end of what is already filled.
fun prefetchPullPos(): Number {
  if (streamLiveStart >= 0 && !nearOffset(streamContiguousEnd, streamLiveStart)) {
    if (streamIslandEnd > streamLiveStart) return streamIslandEnd
    return streamLiveStart
  }
  // An island past a hole is extended before the hole itself is filled.
  if (streamIslandEnd > streamContiguousEnd + 0.0) return streamIslandEnd
  return streamContiguousEnd
}
