package uts.sdk.modules.natshareData

import android.os.Environment
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

// ==================== 内部状态 ====================

var fpEnabled: Boolean = false
var fpRelay: Boolean = false
var fpSessionId: String = ""

// relPath -> "1"：该下载落到临时打开目录而非公共 Download 目录
val downloadTempByRel = ConcurrentHashMap<String, String>()
// 已取消或暂停的 relPath
val cancelledRelPaths = ConcurrentHashMap<String, String>()
// pauseNativeDownload 已关闭句柄的文件 absPath；resume / cancel 时移除
val pausedAbsByRel = ConcurrentHashMap<String, String>()

val jobsByRel = ConcurrentHashMap<String, DlJob>()
val jobsByFileId = ConcurrentHashMap<String, DlJob>()

// ==================== 接收方：预创建接收落盘文件（路径与任务登记） ====================

fun prepareDownload(relPath: String, fileId: String, size: Number, fileName: String, useTemp: Boolean): PrepareDownloadResult {
  var useTemp = useTemp
  if (!fpEnabled) {
    return PrepareDownloadResult(false, "", "原生下载快路径未启用（会话未就绪）")
  }
  if (!hasAesKey()) {
    return PrepareDownloadResult(false, "", "原生 AES 未就绪，无法走下载快路径")
  }
  try {
    // Consuming the flag means a relPath marked for the temp open directory forces temp storage
    // once, even when the caller passed useTemp false.
    val fromNative = downloadTempByRel.remove(relPath)
    if (fromNative != null && fromNative == "1") {
      useTemp = true
    }
    val dir = if (useTemp) resolveOpenCacheDir(relPath) else resolvePublicDownloadDir()
    val finalAbs = uniqueDownloadPath(dir, fileName)
    val file = File(finalAbs)
    val parent = file.getParentFile()
    if (parent != null && !parent.exists()) {
      if (!parent.mkdirs() && !parent.exists()) {
        return PrepareDownloadResult(false, "", "无法创建目录: " + parent.getAbsolutePath() + (if (useTemp) "" else "（请授予存储权限）"))
      }
    }
    if (file.exists()) {
      file.delete()
    }
    val fos = FileOutputStream(file)
    val job = DlJob()
    job.relPath = relPath
    job.absPath = finalAbs
    job.fileId = fileId
    job.sessionId = fpSessionId
    job.peerIp = peerSendIp()
    job.peerPort = peerSendPort()
    job.size = size
    job.received = 0
    job.fos = fos
    // A zero or negative size creates an empty file and closes it at once, without registering a
    // job, since no chunks are expected.
    if (size <= 0) {
      try {
        fos.flush()
        fos.close()
      } catch (_: Throwable) {
      }
      job.fos = null
      return PrepareDownloadResult(true, finalAbs, "")
    }
    // A job already registered for the same key keeps its session and peer address. Its file is
    // then deleted by abortDlJob, so only the new path survives.
    val oldJob = jobsByRel[dlJobKey(job.sessionId, relPath)]
    if (oldJob != null) {
      if (oldJob.sessionId.length > 0) {
        job.sessionId = oldJob.sessionId
      }
      if (oldJob.peerIp.length > 0) {
        job.peerIp = oldJob.peerIp
        job.peerPort = oldJob.peerPort
      }
      abortDlJob(oldJob)
    }
    jobsByRel[dlJobKey(job.sessionId, relPath)] = job
    // The job is indexed by fileId before replaying, so chunks that arrived before this call can
    // find it. With an empty fileId nothing is replayed.
    if (fileId.length > 0) {
      jobsByFileId[fileId] = job
      replayEarlyChunksForJob(job)
    }
    return PrepareDownloadResult(true, finalAbs, "")
  } catch (e: Throwable) {
    return PrepareDownloadResult(false, "", "" + e)
  }
}

fun resolveNamedCacheDir(name: String): String {
  val ctx = UTSAndroid.getAppContext()
  if (ctx == null) throw UTSError("无 App Context")
  // External cache is preferred and app-internal cache is the fallback.
  var root = ctx.getExternalCacheDir()
  if (root == null) {
    root = ctx.getCacheDir()
  }
  if (root == null) throw UTSError("无可用缓存目录")
  val d = File(root, name)
  if (!d.exists()) {
    if (!d.mkdirs() && !d.exists()) {
      throw UTSError("无法创建临时目录: " + d.getAbsolutePath())
    }
  }
  return d.getAbsolutePath()
}

fun resolveOpenCacheDir(relPath: String): String {
  // relPaths starting with "__chat__/" get their own cache directory, apart from other
  // open-directory downloads.
  if (numberEquals(relPath.indexOf("__chat__/"), 0)) {
    return resolveNamedCacheDir("natshare-chat")
  }
  return resolveNamedCacheDir("natshare-open")
}

fun resolveTempOpenDir(): String {
  return resolveNamedCacheDir("natshare-open")
}

// 公共 Download/NatShare 目录，不可用则抛出 UTSError
fun resolvePublicDownloadDir(): String {
  val download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    ?: throw UTSError("系统无公共 Download 目录")
  val dir = File(download, "NatShare")
  if (!dir.exists()) {
    if (!dir.mkdirs() && !dir.exists()) {
      throw UTSError("无法创建 Download/NatShare，请在系统设置中授予存储/文件权限")
    }
  }
  return dir.getAbsolutePath()
}

// 文件名净化，避免路径穿越与非法字符
fun safeDownloadName(fileName: String): String {
  var name = fileName
  if (name.length == 0) name = "download"
  // Only the part after the last slash is kept, unless the slash is the final character. For
  // example "dir/a:b.txt" becomes "a_b.txt", and "a/" becomes "a_".
  val slash = name.lastIndexOf("/")
  if (slash >= 0 && slash < name.length - 1) {
    name = name.substring(slash + 1)
  }
  var out = ""
  for (i in 0 until name.length) {
    val c = name.charAt(i)
    when (c) {
      "\\", "/", ":", "*", "?", "\"", "<", ">", "|" -> out = out + "_"
      else -> out = out + c
    }
  }
  if (out.length == 0) out = "download"
  return out
}

// 同名加编号避免覆盖
fun uniqueDownloadPath(dirPath: String, fileName: String): String {
  val safeName = safeDownloadName(fileName)
  val p = dirPath + "/" + safeName
  if (!File(p).exists()) {
    return p
  }
  val lastDot = safeName.lastIndexOf(".")
  var base = safeName
  var ext = ""
  // lastDot > 0 keeps a leading-dot name whole, so ".cfg" becomes ".cfg_1" rather than "_1.cfg".
  if (lastDot > 0) {
    base = safeName.substring(0, lastDot)
    ext = safeName.substring(lastDot)
  }
  var i = 1
  // Tries "a_1.txt" through "a_999.txt", then falls back to a millisecond timestamp suffix, which
  // is not checked for existence.
  while (i < 1000) {
    val cand = dirPath + "/" + base + "_" + i + ext
    if (!File(cand).exists()) {
      return cand
    }
    i++
  }
  return dirPath + "/" + base + "_" + System.currentTimeMillis() + ext
}

fun cancelNativeDownload(relPath: String) {
  downloadTempByRel.remove(relPath)
  cancelledRelPaths[relPath] = "1"
  // The current session key is tried first. If that misses, any session's job with the same
  // relPath is taken.
  var job = jobsByRel.remove(dlJobKey(fpSessionId, relPath))
  if (job == null) {
    val ks = Collections.list<String>(jobsByRel.keys())
    for (ci in 0 until ks.size) {
      val k = ks[ci]
      val j = jobsByRel[k]
      if (j != null && j.relPath == relPath) {
        job = jobsByRel.remove(k)
        break
      }
    }
  }
  // With no live job, a file left by pauseNativeDownload is still deleted here.
  if (job == null) {
    // 暂停后无内存任务：清理临时文件
    val ab = pausedAbsByRel.remove(relPath)
    if (ab != null && ab.length > 0) {
      try {
        val f = File(ab)
        if (f.exists()) f.delete()
      } catch (_: Throwable) {}
    }
    return
  }
  pausedAbsByRel.remove(relPath)
  job.cancelled = true
  if (job.fileId.length > 0) {
    // The peer is told the byte count reached and that the transfer is cancelled, before the
    // partial file is deleted. The stored peer is used, falling back to the current one.
    sendNativeAck(job.fileId, job.received, true, if (job.peerIp.length > 0) job.peerIp else peerSendIp(), if (job.peerPort > 0) job.peerPort else peerSendPort(), job.sessionId)
    jobsByFileId.remove(job.fileId)
  }
  abortDlJob(job)
}

// --- 原生文件下载 ---

fun pauseNativeDownload(relPath: String): String {
  var job = jobsByRel.remove(dlJobKey(fpSessionId, relPath))
  if (job == null) {
    val ks2 = Collections.list<String>(jobsByRel.keys())
    for (ci2 in 0 until ks2.size) {
      val k = ks2[ci2]
      val j = jobsByRel[k]
      if (j != null && j.relPath == relPath) {
        job = jobsByRel.remove(k)
        break
      }
    }
  }
  if (job == null) return ""
  // Pause reuses the cancelled marker, but the file is kept and its path is recorded for a later
  // resume or cancel.
  cancelledRelPaths[relPath] = "1"
  job.cancelled = true
  if (job.fileId.length > 0) {
    jobsByFileId.remove(job.fileId)
  }
  try {
    if (job.fos != null) {
      job.fos!!.flush()
      job.fos!!.close()
    }
  } catch (_: Throwable) {}
  job.fos = null
  val ab = job.absPath
  if (ab.length > 0) {
    pausedAbsByRel[relPath] = ab
  }
  // 格式: absPath \u001e received \u001e size
  return ab + "\u001e" + job.received.toLong().toString() + "\u001e" + job.size.toLong().toString()
}

fun resumeNativeDownload(relPath: String, absPath: String, offset: Number): Boolean {
  var offset = offset
  if (!fpEnabled || !hasAesKey() || absPath.length == 0) return false
  cancelledRelPaths.remove(relPath)
  pausedAbsByRel.remove(relPath)
  try {
    val f = File(absPath)
    if (!f.isFile) return false
    val diskLen = f.length().toDouble()
    // The offset is clamped to 0..disk length. The file is then truncated to it, so appended data
    // starts exactly at offset.
    if (offset < 0) offset = 0
    if (offset > diskLen) offset = diskLen
    val raf = RandomAccessFile(f, "rw")
    raf.setLength(offset.toLong())
    raf.close()
    val fos = FileOutputStream(f, true)
    val job = DlJob()
    job.relPath = relPath
    job.absPath = absPath
    job.sessionId = fpSessionId
    job.peerIp = peerSendIp()
    job.peerPort = peerSendPort()
    job.received = offset
    job.fos = fos
    jobsByRel[dlJobKey(job.sessionId, relPath)] = job
    // -1.0 is passed as the size argument.
    return sendFileMetaReq(relPath, preferredNsfChunkSize(peerSendIp()), offset, -1.0)
  } catch (_: Throwable) {
    return false
  }
}

/**
 * Closes the handle and deletes the partial file, ignoring errors on either step.
 */
fun abortDlJob(job: DlJob) {
  try {
    if (job.fos != null) job.fos!!.close()
  } catch (_: Throwable) {}
  job.fos = null
  if (job.absPath.length != 0) {
    try {
      val f = File(job.absPath)
      if (f.exists()) f.delete()
    } catch (_: Throwable) {}
  }
}

fun isLikelyLanPeerIp(ip: String): Boolean {
  if (ip.length == 0) return false
  if (ip == "127.0.0.1") return true
  if (numberEquals(ip.indexOf("127."), 0)) return true
  if (numberEquals(ip.indexOf("10."), 0)) return true
  if (numberEquals(ip.indexOf("192.168."), 0)) return true
  if (numberEquals(ip.indexOf("169.254."), 0)) return true
  if (numberEquals(ip.indexOf("172."), 0)) {
    for (i in 16 until 32) {
      if (numberEquals(ip.indexOf("172." + i + "."), 0)) return true
    }
  }
  return false
}

// 根据路由与通道类型选择 NSF chunk 大小
fun preferredNsfChunkSize(peerIp: String): Number {
  // The smaller WAN chunk is used only for a direct connection to a non-LAN address.
  if (!fpRelay && !isLikelyLanPeerIp(peerIp)) return NSF_CHUNK_WAN_SAFE
  return NSF_CHUNK_DEFAULT
}

fun clampNsfChunkSize(requested: Number, peerIp: String): Number {
  var requested = requested
  // Order matters: 0 becomes the default, values are capped at the default, then raised to at
  // least 1024, and the WAN cap applies last.
  if (requested <= 0) requested = NSF_CHUNK_DEFAULT
  if (requested > NSF_CHUNK_DEFAULT) {
    requested = NSF_CHUNK_DEFAULT
  }
  if (requested < 1024) requested = 1024
  if (!fpRelay && !isLikelyLanPeerIp(peerIp) && requested > NSF_CHUNK_WAN_SAFE) {
    return NSF_CHUNK_WAN_SAFE
  }
  return requested
}

fun u8(v: Number): Byte {
  // Keeps the low 8 bits, so 255 becomes -1 and 256 becomes 0.
  return v.toInt().toByte()
}

// ==================== 小工具函数 ====================

fun u8At(data: ByteArray, index: Int): Int {
  // Returns the byte as unsigned, 0..255.
  return ((data[index].toInt()) and 0xff)
}

val rangePullsByKey = ConcurrentHashMap<String, NativeRangePull>()
val rangePullsByFileId = ConcurrentHashMap<String, NativeRangePull>()
val rangeOooByFileId = ConcurrentHashMap<String, UTSArray<RangeOooChunk>>()

fun sliceBytes(src: ByteArray, start: Int, endExclusive: Int): ByteArray {
  // A negative length makes the ByteArray allocation throw.
  val len = endExclusive - start
  val out = ByteArray(len)
  if (len > 0) {
    System.arraycopy(src, start, out, 0, len)
  }
  return out
}

fun u64BeBytes(v: Number): ByteArray {
  val bb = ByteBuffer.allocate(8)
  bb.order(ByteOrder.BIG_ENDIAN)
  bb.putLong(v.toLong())
  return bb.array()
}

fun readU64Be(data: ByteArray, off: Int): Number {
  val bb = ByteBuffer.wrap(data, off, 8)
  bb.order(ByteOrder.BIG_ENDIAN)
  // Values above 2^53 lose precision as Double, and a set top bit reads as negative.
  return bb.getLong().toDouble()
}

// 拼接两段字节，委托 concatBytes
fun concat2b(a: ByteArray, b: ByteArray): ByteArray {
  return concatBytes(a, b)
}
