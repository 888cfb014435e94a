/*
 * Runs the native side of a peer-to-peer share: one UDP socket, AES-GCM keys, a loopback HTTP
 * range server that plays a remote video, encrypted file download and upload, a signal long-poll,
 * keep-alive and notices, plus ...ByJs wrappers for the script layer. Each received datagram goes
 * first to tryHandleDatagramRaw, which routes framed chunks, acks and meta messages to range
 * pulls, download jobs or uploads; the rest reach the script callback in batches on the main
 * dispatcher. The range server answers from head and tail caches and a full-size temp file, and
 * fills gaps through nativePullRange. State is top-level and shared across threads, and bumping a
 * generation counter stops older loops.
 */
package uts.sdk.modules.natshareData

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.util.Base64
import io.dcloud.uts.*
import io.dcloud.uts.NumberKt
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.charAt
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.toLowerCase
import io.dcloud.uts.utsArrayOf
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.Unit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Channel id for chat notices; postChatNotice creates it on demand with high importance.
 */
val CHANNEL_CHAT: String = "natshare.chat"
val CHANNEL_LINK: String = "natshare.link"
val NOTE_LINK: Int = 71021
/**
 * Socket of the HTTP serve that currently holds a serve slot; closeActivePipeClient shuts it so a
 * seek can cut the running pipe, and handleClient clears it when that serve ends.
 */
private var activePipeClient: Socket? = null
/**
 * Process-wide AES-256 key; it counts as set only when it is exactly AES_KEY_LEN bytes. setAesKey
 * replaces it, and clearAesKey drops it together with every per-session key.
 */
var aesKey: ByteArray? = null
/**
 * True while handleClient streams a response, so the idle prefetch loop sleeps instead of
 * competing for the single native pull slot.
 */
private var backgroundFillPaused: Boolean = false
/**
 * Set by noteStreamSeekIntent and expired after eight seconds by inExpectSeek; while set, small
 * reads near the file start count as seek restart junk.
 */
private var expectPlayerSeek: Boolean = false
/**
 * Listener slots filled by the matching on... functions; a new registration replaces the old
 * listener. Most are invoked through the main dispatcher, while the relay and UDP send listeners
 * run on the calling thread.
 */
private var fileAckCb: ((String, Number, Boolean) -> Unit)? = null
private var fileCompleteCb: ((String, String, String) -> Unit)? = null
private var fileErrorCb: ((String, String, String) -> Unit)? = null
private var fileMetaReqCb: ((String, String, Number) -> Unit)? = null
private var fileMetaRespCb: ((String, String, Number) -> Unit)? = null
private var fileProgressCb: ((String, Number, Number, String) -> Unit)? = null
private var fileRelayCb: ((String) -> Unit)? = null
private var fileSendUdpCb: ((String, Number, String) -> Unit)? = null
/**
 * Master switch for the file fast path: while false, incoming datagrams are not inspected and no
 * download, upload or native pull starts.
 */
private var fpEnabled: Boolean = false
/**
 * When true, outgoing frames go to fileRelayCb instead of UDP, chunk sizes stay at the LAN
 * default, and uploads use the smaller relay window and burst.
 */
private var fpRelay: Boolean = false
/**
 * Records that a half-bitrate guess range has been served since the last seek intent; handleClient
 * uses it to refuse repeats of that guess.
 */
private var halfGuessServed: Boolean = false
private var idlePrefetchRunning: Boolean = false
/**
 * Generation of the keep-alive loop; a loop clears keepLoopOn only when its own generation is
 * still current.
 */
private var keepGen: Int = 0
private var keepLoopOn: Boolean = false
/**
 * True between setLinkAwake(true) and setLinkAwake(false); the keep-alive loop runs while it stays
 * true.
 */
private var linkHeld: Boolean = false
var linkServiceKeep: LinkService? = null
private var linkWake: PowerManager.WakeLock? = null
private var linkWifi: WifiManager.WifiLock? = null
private var rangeNeedCb: ((String, Number, Number) -> Unit)? = null
/**
 * Set on seek intent or scrub jump; while set, handleClient caps open and long ranges to
 * STREAM_PREFETCH_AHEAD and treats small head reads as restart junk.
 */
private var rangeOnlyMode: Boolean = false
/**
 * True while a range server is started; accept, pipe, prefetch and pull loops all exit when it
 * turns false.
 */
private var rangeRunning: Boolean = false
private var rangeServer: ServerSocket? = null
/**
 * Cycles through 0..3 on each noteServeStart.
 */
private var recentServeIdx: Int = 0
/**
 * True when seekTargetOff came from the movie index or was adopted from a player request rather
 * than the linear estimate; shouldRewriteSeekStart acts only then.
 */
private var seekTargetFromMoov: Boolean = false
private var signalPollBatchCb: ((String) -> Unit)? = null
private var signalPollErrorCb: ((String) -> Unit)? = null
private var signalPollGen: Int = 0
private var signalPollRunning: Boolean = false
/**
 * Memory copy of the first bytes of the stream, from offset 0 up to streamCacheHeadEnd.
 */
private var streamCacheHead: ByteArray? = null
/**
 * Set once ensureStreamCacheWarm has loaded head and tail; later calls then return at once.
 */
private var streamCacheReady: Boolean = false
/**
 * Memory copy of the stream end starting at streamCacheTailStart; it also holds the movie index
 * that seek and duration parsing read.
 */
private var streamCacheTail: ByteArray? = null
private var streamFileReadyCb: ((String) -> Unit)? = null
private var streamPreferLocalCb: ((String) -> Unit)? = null
/**
 * Becomes true once the tail and duration are known or a request near the file end was served;
 * until then open ranges are capped and idle prefetch stays off.
 */
private var streamMoovProbeDone: Boolean = false
/**
 * Pipe generation: pipeStreamFrom and native pulls capture it and stop as soon as it changes,
 * which is how a seek cuts old responses.
 */
private var streamPipeGen: Int = 0
/**
 * Prepare generation: background warm-up and idle prefetch capture it and stop once a new start or
 * a stop bumps it.
 */
private var streamPrepareGen: Int = 0
/**
 * Read-write handle on the full-size temp file; every access goes through streamRafLock.
 */
private var streamRaf: RandomAccessFile? = null
/**
 * Guards armTempWipeOnExit so the shutdown hook is added once per process.
 */
private var tempWipeArmed: Boolean = false
/**
 * True while a drain of udpJsPendingPackets is queued on the io dispatcher; udpDeliverPacketToJs
 * schedules a new drain only when it is false.
 */
var udpJsDrainScheduled: Boolean = false
var udpMessageCallback: ((UdpPacket) -> Unit)? = null
var udpRunning: Boolean = false
var udpSocket: DatagramSocket? = null
val chatIds: UTSArray<Int> = utsArrayOf()
/**
 * Upper bound on the extra datagrams udpDrainPendingPackets reads after each blocking receive
 * before it flushes download acks.
 */
val UDP_IO_DRAIN_BUDGET: Int = 63
val udpJsPendingPackets: UTSArray<UdpPacket> = utsArrayOf()
/**
 * AES-256 key length, a 12-byte GCM nonce and a 128-bit tag, so every sealed message is 28 bytes
 * longer than its plain text.
 */
private val AES_KEY_LEN: Int = 32
private val IV_LEN: Int = 12
private val TAG_BITS: Int = 128
private val B64_NO_WRAP: Int = Base64.NO_WRAP
/**
 * Warm-up fetches a 1 MiB head and a 4 MiB tail; fills and pipes move 256 KiB at a time.
 */
private val WARM_HEAD: Int = 1048576
private val WARM_TAIL: Int = 4194304
private val FILL_CHUNK: Int = 262144
/**
 * 4 MiB seed window; eight of them (32 MiB) mark the end region where reads count as probes, and
 * prefetch runs up to 16 MiB past the last served end.
 */
private val STREAM_SEED_WINDOW: Int = 4194304
private val STREAM_PREFETCH_AHEAD: Int = 16777216
/**
 * A committed scrub starts an 8 s holdoff that pauses prefetch and a 2 s debounce during which new
 * reads near the live start wait.
 */
private val SEEK_HOLD_MS: Int = 8000
private val SEEK_DEBOUNCE_MS: Int = 2000
private val STREAM_PIPE_CHUNK: Int = 262144
/**
 * Range pulls acknowledge at least every 32 KiB of new data.
 */
private val ACK_FLUSH_BYTES: Int = 32768
/**
 * A range pull may take 180 s in total; a missing meta response fails it after 12 s, 3 s without
 * data triggers one re-request, and 8 s without data fails it.
 */
private val RANGE_WAIT_MS: Int = 180000
private val RANGE_META_WAIT_MS: Int = 12000
private val RANGE_DATA_STALL_MS: Int = 8000
private val RANGE_DATA_STALL_REMETA_MS: Int = 3000
/**
 * One native range pull runs at a time; at most two HTTP serves may pull on demand; httpWaiters
 * counts handlers in progress so idle prefetch yields to them.
 */
private val streamPullSlots: Semaphore = Semaphore(1)
private val httpServeSlots: Semaphore = Semaphore(2)
private val httpWaiters: AtomicInteger = AtomicInteger(0)
/**
 * Markers that rate-limit repeated stale, guess and 206 events to once per two seconds per offset.
 */
private var lastStaleDropLogMs: Number = 0.0
private var lastStaleDropOff: Number = -1.0
private var lastGuessLogMs: Number = 0.0
private var lastHttp206LogMs: Number = 0.0
private var lastHttp206Off: Number = -1.0
private val CIPHER_ENCRYPT: Int = Cipher.ENCRYPT_MODE
private val CIPHER_DECRYPT: Int = Cipher.DECRYPT_MODE
/**
 * Keys bound to session ids; resolveAesKey prefers these over the global key.
 */
private val aesKeysBySession: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()
private var secureRandom: SecureRandom = SecureRandom()
private val utf8: Charset = Charset.forName("UTF-8")
/**
 * Open output streams handed out by openWriter and removed again by closeWriter or abortWriter.
 */
private val writers: ConcurrentHashMap<String, FileOutputStream> = ConcurrentHashMap()
private val writerSeq: AtomicInteger = AtomicInteger(1)
private var rangeFileSize: Number = 0
private var rangeMime: String = "video/mp4"
private var streamRelPath: String = ""
/**
 * Finished pull replies keyed by request id; each waiter polls for and removes its own entry.
 */
private val rangeReplies: ConcurrentHashMap<String, RangeReplyBox> = ConcurrentHashMap()
private val rangeSeq: AtomicInteger = AtomicInteger(1)
/**
 * Serialises creation and registration of a native range pull together with its meta request.
 */
private val nativeRangeLock: ReentrantLock = ReentrantLock()
/**
 * End of the head cache, start of the tail cache, and parsed duration in seconds; 0 means unknown.
 */
private var streamCacheHeadEnd: Number = 0
private var streamCacheTailStart: Number = 0
private var streamDurationSec: Number = 0
private var streamFilePath: String = ""
private var streamFileUrl: String = ""
/**
 * End of the gap-free prefix of the temp file: every byte below it has been written.
 */
private var streamContiguousEnd: Number = 0
/**
 * Start of the most recent served range, or -1.
 */
private var lastServeStart: Number = -1.0
/**
 * Offset where the current playback run began, or -1 when none is committed.
 */
private var streamLiveStart: Number = -1.0
/**
 * Four most recent abandoned playback origins, newest first; requests within DUAL_READ_SLACK of
 * one of them count as stale unless they fall on the live island.
 */
private var abandoned0: Number = -1.0
private var abandoned1: Number = -1.0
private var abandoned2: Number = -1.0
private var abandoned3: Number = -1.0
/**
 * While true, handleClient serves each request as asked and skips the seek heuristics that follow
 * in it.
 */
private var streamPassthrough: Boolean = true
/**
 * Highest served playback end (exclusive) below the tail cache; base for prefetch and reported as
 * the delivered end.
 */
private var lastServeEndExcl: Number = 0.0
/**
 * End of the written region past a hole in the temp file, or 0 when there is none.
 */
private var streamIslandEnd: Number = 0.0
/**
 * Time of the last committed scrub; drives inSeekHoldoff and inSeekDebounce, and 0 disables both.
 */
private var lastScrubMs: Number = 0.0
private var expectSeekUntilMs: Number = 0.0
/**
 * Byte offset the seek should land on, and the linear estimate from time over duration; both 0
 * when unknown.
 */
private var seekTargetOff: Number = 0.0
private var seekLinearOff: Number = 0.0
/**
 * Time of the last half-bitrate guess request; halfGuessHot treats the two seconds after it as
 * hot.
 */
private var lastHalfGuessMs: Number = 0.0
/**
 * Start of the request that currently owns the pipe toward the seek target, or -1.
 */
private var targetPipeStart: Number = -1.0
private var seekTinyUntilMs: Number = 0.0
/**
 * Tolerance used by nearOffset and the seek checks, and the minimum distance of a scrub jump: 16
 * MiB each.
 */
private val DUAL_READ_SLACK: Number = 16777216
private val SCRUB_MIN_JUMP: Number = 16777216
private val streamRafLock: ReentrantLock = ReentrantLock()
/**
 * Filled-page bookkeeping uses 64 KiB pages; streamFilledPages maps a page index, as a decimal
 * string, to "1".
 */
private val STREAM_PAGE: Number = 65536.0
private val streamFilledPages: ConcurrentHashMap<String, String> = ConcurrentHashMap()
/**
 * Session, device and peer of the file fast path; the lastDatagram fields keep the peer learned
 * from traffic, used when no peer is configured.
 */
private var fpSessionId: String = ""
private var fpDeviceId: String = ""
private var fpPeerIp: String = ""
private var fpPeerPort: Number = 0
private var lastDatagramPeerIp: String = ""
private var lastDatagramPeerPort: Number = 0
/**
 * Download jobs by session plus relPath (see dlJobKey) and by sender fileId; early chunks wait for
 * a fileId that has no job yet; uploads are keyed by fileId.
 */
private val jobsByRel: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap()
private val jobsByFileId: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap()
private val earlyChunksByFileId: ConcurrentHashMap<String, UTSArray<EarlyChunk>> = ConcurrentHashMap()
private val uploadsByFileId: ConcurrentHashMap<String, NativeUpload> = ConcurrentHashMap()
/**
 * Uploads keep at most 256 KiB unacknowledged, wait 500 ms for acks when stalled, and send up to
 * 32 chunks per round.
 */
private val UPLOAD_SEND_WINDOW: Number = 262144
private val UPLOAD_ACK_WAIT_MS: Int = 500
private val UPLOAD_MAX_BURST: Int = 32
/**
 * Per relPath: "1" when the next prepared download goes to the cache dir, "1" when cancelled or
 * paused so late responses are ignored, and the file path of a paused download.
 */
private val downloadTempByRel: ConcurrentHashMap<String, String> = ConcurrentHashMap()
private val cancelledRelPaths: ConcurrentHashMap<String, String> = ConcurrentHashMap()
private val pausedAbsByRel: ConcurrentHashMap<String, String> = ConcurrentHashMap()
/**
 * Header bytes checked by isNsf1 and written by buildNsf1Frame, then the version and the frame
 * type codes for chunk, ack and meta.
 */
private val NSF_MAGIC0: Int = 78
private val NSF_MAGIC1: Int = 83
private val NSF_MAGIC2: Int = 70
private val NSF_MAGIC3: Int = 49
private val NSF_VER: Int = 1
private val NSF_CHUNK: Int = 1
private val NSF_ACK: Int = 2
private val NSF_META: Int = 3
/**
 * Chunk payload sizes asked of the peer: 8192 bytes on LAN or relay, 1024 otherwise.
 */
private val NSF_CHUNK_DEFAULT: Number = 8192
private val NSF_CHUNK_WAN_SAFE: Number = 1024
/**
 * Open range pulls by request key (rangePullKey) and, once the peer has answered, by fileId;
 * out-of-order chunks per pull are capped at 512 KiB.
 */
private val rangePullsByKey: ConcurrentHashMap<String, NativeRangePull> = ConcurrentHashMap()
private val rangePullsByFileId: ConcurrentHashMap<String, NativeRangePull> = ConcurrentHashMap()
private val rangeOooByFileId: ConcurrentHashMap<String, UTSArray<RangeOooChunk>> = ConcurrentHashMap()
private val RANGE_OOO_MAX_BYTES: Number = 524288
/**
 * Signal service base URL, bearer token and per-poll server wait in milliseconds.
 */
private var signalBaseUrl: String = ""
private var signalToken: String = ""
private var signalWaitMs: Int = 25000
/**
 * Keep-alive peers: session id mapped to a JSON string holding deviceId, ip and port.
 */
private val keepPeers: ConcurrentHashMap<String, String> = ConcurrentHashMap()

fun appContext(): Context? {
  return UTSAndroid.getAppContext()
}
/**
 * Returns the platform's stat_notify_chat drawable when the framework resources have it, else the
 * platform sd card notification icon.
 */
fun smallIcon(ctx: Context): Int {
  val res = ctx.getResources()
  if (res != null) {
    val id = res.getIdentifier("stat_notify_chat", "drawable", "android")
    if (id > 0) {
      return id
    }
  }
  return android.R.drawable.stat_notify_sdcard
}
/**
 * Channels exist only from API 26; registering an id that already exists adds no second channel,
 * so this runs before every post.
 */
fun ensureChannel(ctx: Context, id: String, name: String, importance: Int) {
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
    return
  }
  val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val ch = NotificationChannel(id, name, importance)
  nm.createNotificationChannel(ch)
}
/**
 * Ongoing notices stay put and do not cancel on tap; others auto-cancel. A tap opens the app's
 * launch activity when the package has one, and from API 23 the pending intent is also made
 * immutable.
 */
fun buildNotice(ctx: Context, channelId: String, title: String, body: String, ongoing: Boolean): Notification {
  val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, channelId) else Notification.Builder(ctx)
  b.setContentTitle(title)
  b.setContentText(body)
  b.setSmallIcon(smallIcon(ctx))
  b.setOngoing(ongoing)
  b.setAutoCancel(!ongoing)
  val launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
  if (launch != null) {
    val pi = PendingIntent.getActivity(ctx, 0, launch, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
    b.setContentIntent(pi)
  }
  return b.build()
}
fun notifier(ctx: Context): NotificationManager {
  return ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
/**
 * Targets LinkService by explicit class name in this package; the first call also creates and
 * keeps a LinkService instance in linkServiceKeep.
 */
fun linkIntent(ctx: Context): Intent {
  if (linkServiceKeep == null) {
    linkServiceKeep = LinkService()
  }
  val i = Intent()
  i.setClassName(ctx.getPackageName(), "uts.sdk.modules.natshareData.LinkService")
  return i
}
/**
 * On API 26 and later the service is started as a foreground service; any failure, such as a start
 * the system refuses, is swallowed.
 */
fun startLinkService() {
  val ctx = appContext()
  if (ctx == null) {
    return
  }
  try {
    val i = linkIntent(ctx)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ctx.startForegroundService(i)
    } else {
      ctx.startService(i)
    }
  } catch (e: Throwable) {}
}
fun stopLinkService() {
  val ctx = appContext()
  if (ctx == null) {
    return
  }
  try {
    ctx.stopService(linkIntent(ctx))
  } catch (e: Throwable) {}
}
fun postChatNotice(title: String, body: String) {
  val ctx = appContext()
  if (ctx == null) {
    return
  }
  try {
    val ch = CHANNEL_CHAT
    ensureChannel(ctx, ch, "聊天消息", NotificationManager.IMPORTANCE_HIGH)
    // Id is 72000 plus the clock in milliseconds modulo 100000, so it lies in 72000..171999; a
    // clock of 9,045,678 ms gives 117,678.
    val n = 72000 + ((System.currentTimeMillis() % 100000).toInt())
    notifier(ctx).notify(n, buildNotice(ctx, ch, title, body, false))
    chatIds.push(n)
    // keep at most 8 chat notices, cancelling the oldest ones
    while (chatIds.length > 8) {
      val old = chatIds[0]
      chatIds.splice(0, 1)
      notifier(ctx).cancel(old)
    }
  } catch (e: Throwable) {}
}
/**
 * Cancels every id recorded by postChatNotice and then empties the list; an exception part way
 * skips the clearing.
 */
fun dropChatNotices() {
  val ctx = appContext()
  if (ctx == null) {
    return
  }
  try {
    val nm = notifier(ctx)
    for (i in 0 until chatIds.length.toInt()) {
      nm.cancel(chatIds[i])
    }
    chatIds.splice(0, chatIds.length)
  } catch (e: Throwable) {}
}

fun udpFlushPacketsToJs(): Unit {
  // Cleared first, so a packet queued after the splice below schedules a fresh drain instead of
  // waiting for this one.
  udpJsDrainScheduled = false;
  if (udpMessageCallback == null) {
    return;
  }
  if (numberEquals(udpJsPendingPackets.length, 0)) {
    return;
  }
  // Takes every pending packet at once; the batch keeps arrival order.
  val batch = udpJsPendingPackets.splice(0, udpJsPendingPackets.length);
  UTSAndroid.getDispatcher("main").async(label@ fun(_: Any?): Unit {
    // The listener is read again on the main thread, so a closeUdp between scheduling and running
    // drops the batch.
    val cb = udpMessageCallback;
    if (cb == null) {
      return;
    }
    for (i in 0 until batch.length.toInt()) {
      cb(batch[i]);
    }
    return;
  }
  );
}

/**
 * Coalesces delivery: the first packet after a drain queues one io task, and later packets join
 * the same batch until it runs.
 */
fun udpDeliverPacketToJs(ip: String, port: Number, dataB64: String): Unit {
  udpJsPendingPackets.push(UdpPacket(ip, port, dataB64));
  if (!udpJsDrainScheduled) {
    udpJsDrainScheduled = true;
    UTSAndroid.getDispatcher("io").async(label@ fun(_: Any?): Unit {
      udpFlushPacketsToJs();
    }
    );
  }
}

/**
 * Each element keeps only its low 8 bits; 255 becomes byte -1 and 256 becomes 0.
 */
fun udpToByteArray(data: UTSArray<Number>): ByteArray {
  val len = data.length.toInt();
  val bytes = ByteArray(len);
  for (i in 0 until len) {
    bytes[i] = data[i].toByte();
  }
  return bytes;
}

/**
 * Closing the socket also unblocks the receive in udpStartRecvLoop, which then exits.
 */
fun udpStopAll(): Unit {
  udpRunning = false;
  try {
    udpSocket?.close();
  }
   catch (_: Throwable) {}
  udpSocket = null;
}

/**
 * Fast-path frames are consumed natively; everything else, including frames that fail to decrypt,
 * is base64-encoded for the script listener.
 */
fun udpProcessReceivedSlice(slice: ByteArray, ip: String, port: Number): Unit {
  if (tryHandleDatagramRaw(slice, ip, port)) {
    return;
  }
  val b64 = Base64.encodeToString(slice, B64_NO_WRAP);
  udpDeliverPacketToJs(ip, port, b64);
}

/**
 * After a blocking receive returns, reads datagrams already queued with a 1 ms timeout, at most
 * UDP_IO_DRAIN_BUDGET of them, so a burst of chunks is handled before acks go out.
 */
fun udpDrainPendingPackets(s: DatagramSocket, buf: ByteArray): Unit {
  var drained = 0;
  try {
    s.setSoTimeout(1);
    while(drained < UDP_IO_DRAIN_BUDGET && udpRunning){
      try {
        val packet = DatagramPacket(buf, buf.size);
        s.receive(packet);
        val len = packet.getLength();
        if (len <= 0) {
          continue;
        }
        var ip = "";
        val a = packet.getAddress();
        if (a != null && a.getHostAddress() != null) {
          ip = a.getHostAddress();
        }
        val port = packet.getPort();
        val slice = ByteArray(len);
        System.arraycopy(packet.getData(), packet.getOffset(), slice, 0, len);
        udpProcessReceivedSlice(slice, ip, port);
        drained++;
      }
       catch (e: SocketTimeoutException) {
        break;
      }
       catch (e: Throwable) {
        if (!udpRunning) {
          break;
        }
      }
    }
  }
   catch (_: Throwable) {}
  try {
    // Timeout 0 restores the fully blocking receive that the main loop expects.
    s.setSoTimeout(0);
  }
   catch (_: Throwable) {}
  // One ack flush per burst: chunk handlers only mark acks pending, and this sends them together.
  flushAllPendingDownloadAcks();
}

fun udpStartRecvLoop(s: DatagramSocket): Unit {
  UTSAndroid.getDispatcher("io").async(label@ fun(_: Any?): Unit {
    // One task per socket; the 65535-byte buffer fits the largest UDP payload and is reused, so
    // each datagram is copied into its own slice before handling.
    val buf = ByteArray(65535);
    while(udpRunning){
      try {
        val packet = DatagramPacket(buf, buf.size);
        s.receive(packet);
        val len = packet.getLength();
        if (len <= 0) {
          continue;
        }
        var ip = "";
        val a = packet.getAddress();
        if (a != null && a.getHostAddress() != null) {
          ip = a.getHostAddress();
        }
        val port = packet.getPort();
        val slice = ByteArray(len);
        System.arraycopy(packet.getData(), packet.getOffset(), slice, 0, len);
        udpProcessReceivedSlice(slice, ip, port);
        udpDrainPendingPackets(s, buf);
      }
       catch (_: Throwable) {
        // Closing the socket makes receive throw and ends this loop, also when a newer bind has
        // set udpRunning again; other errors while still running are ignored and the loop continues.
        if (!udpRunning || s.isClosed()) {
          break;
        }
      }
    }
    return;
  }
  );
}

// ==================== 通用基础 ====================

fun getLocalIp(): String {
  return getLanIp();
}

// ==================== UDP ====================

fun isUdpBound(): Boolean {
  return udpSocket != null && udpRunning;
}

fun bindUdp(port: Number): UdpBindResult {
  // Any previous socket is closed first; a port of 0 or less binds an ephemeral port, and a taken
  // port throws to the caller.
  udpStopAll();
  var socket: DatagramSocket? = null;
  val p = port.toInt();
  if (p > 0) {
    socket = DatagramSocket(p);
  } else {
    socket = DatagramSocket();
  }
  socket.setReuseAddress(true);
  socket.setBroadcast(true);
  try {
    // A 4 MiB receive buffer is asked for to absorb chunk bursts; the system may grant less, and a
    // refusal is ignored.
    socket.setReceiveBufferSize(4 * 1024 * 1024);
  }
   catch (_: Throwable) {}
  udpSocket = socket;
  udpRunning = true;
  udpStartRecvLoop(socket);
  // Reports the LAN address and the port actually bound.
  return UdpBindResult(getLanIp(), socket.getLocalPort());
}

/**
 * Throws when unbound; the address goes through InetAddress.getByName, so a host name would be
 * resolved by DNS on this thread.
 */
fun sendUdpB64(ip: String, port: Number, dataB64: String): Unit {
  if (udpSocket == null) {
    throw UTSError("udp not bound");
  }
  val raw = Base64.decode(dataB64, B64_NO_WRAP);
  val addr = InetAddress.getByName(ip);
  val packet = DatagramPacket(raw, raw.size, addr, port.toInt());
  udpSocket!!.send(packet);
}

fun sendUdp(ip: String, port: Number, data: UTSArray<Number>): Unit {
  val b64 = Base64.encodeToString(udpToByteArray(data), B64_NO_WRAP);
  sendUdpB64(ip, port, b64);
}

fun onUdp(callback: (packet: UdpPacket) -> Unit): Unit {
  udpMessageCallback = callback;
}

/**
 * Clearing the listener before closing means batches already queued are dropped when they reach
 * the main thread.
 */
fun closeUdp(): Unit {
  udpMessageCallback = null;
  udpStopAll();
}

// ── 工具 ────────────────────────────────────────────

fun toByteArray(data: UTSArray<Number>): ByteArray {
    val out = ByteArray(data.length.toInt())
    for (i in out.indices) {
        out[i] = data[i].toByte()
    }
    return out
}

fun b64Encode(bytes: ByteArray): String {
    return Base64.encodeToString(bytes, B64_NO_WRAP)
}

fun b64Decode(s: String): ByteArray {
    return Base64.decode(s, B64_NO_WRAP)
}

fun concatBytes(a: ByteArray, b: ByteArray): ByteArray {
    val r = ByteArray(a.size + b.size)
    System.arraycopy(a, 0, r, 0, a.size)
    System.arraycopy(b, 0, r, a.size, b.size)
    return r
}

/**
 * Throws unless the global key is present with the right length; session keys are not consulted.
 */
fun requireKey(): ByteArray {
    if (aesKey == null || aesKey!!.size != AES_KEY_LEN) throw UTSError("AES key not set")
    return aesKey!!
}

// A key bound to the session wins; otherwise the global key is used
fun resolveAesKey(sessionId: String): ByteArray? {
    if (sessionId.length > 0) {
        val bySession = aesKeysBySession.get(sessionId)
        if (bySession != null && bySession.size == AES_KEY_LEN) {
            return bySession
        }
    }
    if (aesKey != null && aesKey!!.size == AES_KEY_LEN) {
        return aesKey
    }
    return null
}

/**
 * Ignores an empty id or a key of the wrong length; a later key for the same id replaces the
 * earlier one.
 */
fun bindAesKeyToSession(sessionId: String, key: ByteArray) {
    if (sessionId.length == 0 || key.size != AES_KEY_LEN) {
        return
    }
    aesKeysBySession.set(sessionId, key)
}

// Output layout: IV followed by ciphertext with the GCM tag
fun aesEncryptRawWithKey(plain: ByteArray, key: ByteArray): ByteArray {
    val iv = ByteArray(IV_LEN)
    secureRandom.nextBytes(iv)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(CIPHER_ENCRYPT, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
    // Example: 10 bytes of plain text seal to 10 + 16 tag bytes, so the packed result is 38 bytes.
    val enc = cipher.doFinal(plain)
    return concatBytes(iv, enc)
}

fun aesDecryptRawWithKey(packed: ByteArray, key: ByteArray): ByteArray {
    // Inputs of 28 bytes or fewer are refused, so even a sealed empty message is rejected; a wrong
    // key or altered byte makes doFinal throw during the tag check.
    if (packed.size <= IV_LEN + 16) throw UTSError("ciphertext too short")
    val iv = ByteArray(IV_LEN)
    System.arraycopy(packed, 0, iv, 0, IV_LEN)
    val body = ByteArray(packed.size - IV_LEN)
    System.arraycopy(packed, IV_LEN, body, 0, body.size)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(CIPHER_DECRYPT, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
    return cipher.doFinal(body)
}

fun aesEncryptRaw(plain: ByteArray): ByteArray {
    return aesEncryptRawWithKey(plain, requireKey())
}

fun aesDecryptRaw(packed: ByteArray): ByteArray {
    return aesDecryptRawWithKey(packed, requireKey())
}

/**
 * Example: makeProbe(512) is "OK:" followed by 512 x characters, 515 in all.
 */
fun makeProbe(n: Int): String {
    var s = "OK:"
    var i = 0
    while (i < n) {
        s += "x"
        i++
    }
    return s
}

/**
 * Also true when only a session key exists and no global key; functions that go through requireKey
 * still throw then.
 */
fun hasAesKey(): Boolean {
    if (aesKey != null && aesKey!!.size == AES_KEY_LEN) {
        return true
    }
    return aesKeysBySession.size > 0
}

fun clearAesKey() {
    aesKey = null
    aesKeysBySession.clear()
}

/**
 * Compares length, then bytes in order, returning at the first difference.
 */
fun aesKeyEquals(a: ByteArray, b: ByteArray): Boolean {
    if (a.size != b.size) return false
    for (i in a.indices) {
        if ((a[i].toInt() and 0xFF) != (b[i].toInt() and 0xFF)) return false
    }
    return true
}

/**
 * A key of any length other than 32 is refused. Matching the global key only binds it to the
 * session; matching the session's cached key promotes it to global without a test. Any other key
 * becomes global and must pass aesSelfTest; on failure the global key is left null rather than
 * restored, and false is returned.
 */
fun setAesKey(keyBytes: UTSArray<Number>, sessionId: String): Boolean {
    if (numberEquals(keyBytes.length, AES_KEY_LEN)) {
        val incoming = toByteArray(keyBytes)
        var sid = sessionId
        if (sid.length <= 0) sid = ""
        if (aesKey != null && aesKeyEquals(aesKey!!, incoming)) {
            if (sid.length > 0) bindAesKeyToSession(sid, incoming)
            return true
        }
        if (sid.length > 0) {
            val cached = aesKeysBySession.get(sid)
            if (cached != null && aesKeyEquals(cached, incoming)) {
                aesKey = incoming
                return true
            }
        }
        // A new key is only kept if it survives an encrypt/decrypt round trip
        aesKey = incoming
        try {
            if (aesSelfTest()) {
                if (sid.length > 0) bindAesKeyToSession(sid, incoming)
                return true
            }
            aesKey = null
        } catch (e: Throwable) {
            aesKey = null
        }
        return false
    }
    return false
}

/**
 * Round-trips a short probe and a 515-byte probe through the global key; with only session keys
 * present, requireKey throws instead of this returning false.
 */
fun aesSelfTest(): Boolean {
    if (!hasAesKey()) {
        return false
    }
    val shortPlain = "OK:natshare-aes-probe"
    val shortPacked = aesEncryptRaw(shortPlain.toByteArray(utf8))
    if (bytesToUtf8(aesDecryptRaw(shortPacked)) != shortPlain) {
        return false
    }
    val longPlain = makeProbe(512)
    val longPacked = aesEncryptRaw(longPlain.toByteArray(utf8))
    return bytesToUtf8(aesDecryptRaw(longPacked)) == longPlain
}

fun bytesToUtf8(bytes: ByteArray): String {
    return String(bytes, utf8)
}

fun aesEncryptUtf8(plain: String): String {
    return b64Encode(aesEncryptRaw(plain.toByteArray(utf8)))
}

fun aesDecryptUtf8(packedB64: String): String {
    return bytesToUtf8(aesDecryptRaw(b64Decode(packedB64)))
}

fun aesEncryptB64(plainB64: String): String {
    return b64Encode(aesEncryptRaw(b64Decode(plainB64)))
}

fun aesDecryptB64(packedB64: String): String {
    return b64Encode(aesDecryptRaw(b64Decode(packedB64)))
}

fun openWriter(absPath: String): WriterOpenResult {
    val f = File(absPath)
    // Missing parent directories are created and an existing file is deleted, so every writer
    // starts from an empty file.
    f.parentFile?.let { if (!it.exists()) it.mkdirs() }
    if (f.exists()) f.delete()
    val fos = FileOutputStream(f)
    // Ids run "w1", "w2", and so on, unique within the process.
    val id = "w" + writerSeq.getAndIncrement()
    writers.set(id, fos)
    return WriterOpenResult(id, absPath)
}

/**
 * Returns the number of decoded bytes written; an unknown id throws, and an empty string writes
 * nothing and returns 0.
 */
fun appendWriterB64(writerId: String, dataB64: String): Number {
    val w = writers.get(writerId)
    if (w == null) throw UTSError("writer not found: " + writerId)

    if (dataB64.length == 0) return 0
    val chunk = b64Decode(dataB64)
    w.write(chunk)
    return chunk.size
}

fun closeWriter(writerId: String): Unit {
  // Removing the id first makes a repeated close a no-op; flush and close errors are swallowed.
  val stream = writers.remove(writerId);
  if (stream != null) {
    try {
      stream.flush();
      stream.close();
    } catch (e: Throwable) {}
  }
}


fun abortWriter(writerId: String): Unit {
  // Closes without flushing and leaves whatever was written on disk.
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
            if (hostAddress != null && !hostAddress.startsWith("169.254.")) return hostAddress;
          }
        }
      }
    }
  } catch (e: Throwable) {}
  // Loopback is returned when no address qualifies or enumeration throws.
  return "127.0.0.1";
}


/**
 * Registers the script-side range source used when no native relPath is set; requestRangeBytes
 * calls it on the main dispatcher with a request id that fulfillRangeB64 must answer.
 */
fun onRangeNeed(callback: (fileId: String, offset: Number, length: Number) -> Unit): Unit {
  rangeNeedCb = callback;
}


@Throws(UTSError::class, IOException::class)
fun startRangeServer(fileSize: Number, mime: String, fileName: String, relPath: String): RangeServerStartResult {
  stopRangeServerKeepCallback();
  if (fileSize <= 0) throw UTSError("invalid fileSize");
  if (relPath.length == 0 && rangeNeedCb == null) throw UTSError("onRangeNeed not registered");
  rangeFileSize = fileSize;
  streamRelPath = relPath;
  rangeMime = if (mime.length > 0) mime else "video/mp4";
  rangeRunning = true;
  streamPassthrough = true;
  // Captured so the warm-up below can tell when a newer start or stop has superseded it.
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
      if (!ensureStreamCacheWarm()) {
        if (gen == streamPrepareGen) {
          // Warm-up failed: the temp file is dropped and the ready listener still fires, with an
          // empty URL because closeStreamRaf cleared it.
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


/**
 * For each unfinished pull that already has a fileId, a done ACK is sent first so the sender stops
 * that transfer, then the pull fails with err, which wakes its waiter. Early chunks buffered for
 * unknown fileIds are discarded as well.
 */
fun cancelAllRangePulls(err: String): Unit {
  val keys = Collections.list(rangePullsByKey.keys());
  for (key in keys) {
    val pull = rangePullsByKey.get(key);
    if (pull != null && !pull.done) {
      if (pull.fileId.length > 0) {
        try {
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
  // Sent only with the fast path on and a key present; the peer stops its streamed range uploads
  // but keeps other uploads.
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
  // relPath is read before cancelling; the range server itself keeps running.
  val relPath = streamRelPath;
  cancelAllRangePulls("aborted for new stream");
  sendPeerFileCancel(relPath);
}


/**
 * Called before the player seeks to tSec. Opens the eight-second expect window, switches to
 * range-only mode, abandons the current live start, bumps the pipe generation and closes the
 * active pipe so running responses stop, and cancels pulls. Then it computes a movie-index offset
 * from the tail cache and a linear one from the duration, and adoptSeekTarget chooses.
 */
fun noteStreamSeekIntent(tSec: Number, durationSec: Number): Unit {
  expectPlayerSeek = true;
  expectSeekUntilMs = System.currentTimeMillis() + 8000.0;
  rangeOnlyMode = true;
  lastScrubMs = 0.0;
  if (streamLiveStart >= 0.0) abandonOffset(streamLiveStart);
  streamLiveStart = -1.0;
  streamPipeGen++;
  closeActivePipeClient();
  cancelAllRangePulls("seek-intent");
  seekTinyUntilMs = 0.0;
  refreshStreamDuration();
  // The duration passed in is used only when none could be parsed from the file.
  if (streamDurationSec <= 0.2 && durationSec > 0.2) streamDurationSec = durationSec;
  seekTargetFromMoov = false;
  seekTargetOff = 0.0;
  seekLinearOff = 0.0;
  halfGuessServed = false;
  lastHalfGuessMs = System.currentTimeMillis();
  targetPipeStart = -1.0;
  var moovOff: Number;
  try {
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
  // Example: index 40 MiB and linear 50 MiB give ratio 0.8, so the index wins; index 10 MiB
  // against linear 50 MiB gives 0.2, so the linear offset is used. Offsets below 64 KiB count as
  // unknown.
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


/**
 * A non-probe request more than 16 MiB before the seek target whose distance to the target also
 * exceeds the live start's distance plus 16 MiB; handleClient refuses these with 416.
 */
fun isLeftoverGuess(start: Number): Boolean {
  if (seekTargetOff < 65536 || start < 65536) return false;
  if (isStreamProbeRange(start) || streamLiveStart < 0.0) return false;
  if (start >= seekTargetOff - DUAL_READ_SLACK) return false;
  val span = absOff(streamLiveStart, seekTargetOff);
  // Example: live start 39,000,000, target 40,000,000, span 1,000,000; a start of 20,000,000 is
  // 20,000,000 away, beyond 17,777,216, so it is leftover.
  return absOff(start, seekTargetOff) > span + DUAL_READ_SLACK;
}


/**
 * Example: target 100 MiB; a request at 80 MiB lies 20 MiB before it, past the 16 MiB slack, so
 * true; at 90 MiB it is false.
 */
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
  // Example: linear offset 100 MiB and a request at 45 MiB give ratio 0.45, inside 0.35 to 0.65,
  // so it counts as a guess unless it lies within 16 MiB of the target.
  val ratio = start / seekLinearOff;
  return ratio >= 0.35 && ratio <= 0.65;
}


/**
 * True when the live pipe started somewhere other than a half-bitrate guess, meaning a later read
 * has taken over from the guess.
 */
fun halfGuessPipeSuperseded(): Boolean {
  if (streamLiveStart < 0.0) return false;
  return !isHalfBitrateGuess(streamLiveStart);
}


/**
 * Hot for two seconds after the last guess request.
 */
fun halfGuessHot(): Boolean {
  if (lastHalfGuessMs <= 0.0) return false;
  return System.currentTimeMillis() - lastHalfGuessMs < 2000.0;
}


/**
 * A request between 0.75 and 1.35 of the linear offset, not a probe or guess and not already near
 * the target, becomes the new target. Example: linear 100 MiB and a request at 120 MiB give 1.2,
 * so 120 MiB is adopted.
 */
fun maybePreferLinearRange(start: Number): Unit {
  if (seekLinearOff < 65536 || start < 65536) return;
  if (isStreamProbeRange(start) || isHalfBitrateGuess(start)) return;
  if (seekTargetOff >= 65536 && absOff(start, seekTargetOff) <= DUAL_READ_SLACK) return;
  val ratio = start / seekLinearOff;
  if (ratio >= 0.75 && ratio <= 1.35) {
    seekTargetOff = start;
    seekTargetFromMoov = true;
  }
}


/**
 * Ends the expect window early and lifts the scrub holdoff; rangeOnlyMode stays set.
 */
fun noteStreamSeekReady(): Unit {
  expectPlayerSeek = false;
  lastScrubMs = 0.0;
}


/**
 * Self-clearing deadline: once it has passed it is reset to 0 and reads false.
 */
fun inSeekTinyHold(): Boolean {
  if (seekTinyUntilMs <= 0.0) return false;
  if (System.currentTimeMillis() >= seekTinyUntilMs) {
    seekTinyUntilMs = 0.0;
    return false;
  }
  return true;
}


/**
 * Clears the flag once the eight-second window has passed.
 */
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
  // Reads within 8 × STREAM_SEED_WINDOW (32 MiB) of the file end are never junk.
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
  if (avail <= 0.0 || avail >= HEAD_SEEK_MAX) avail = HEAD_SEEK_MAX;
  // Example: start 0, request end 99 and nothing ready: avail becomes 512 and last 511, then the
  // request end lowers it to 99. With 300 bytes ready and an open end, last is 299.
  var last = start + (if (avail > 0.0) avail else HEAD_SEEK_MAX) - 1.0;
  if (reqEnd >= start && reqEnd < last) last = reqEnd;
  if (last < start) last = start;
  if (last >= rangeFileSize) last = rangeFileSize - 1.0;
  return last;
}


/**
 * lastServeEndExcl is put back when no live start exists, so a short head reply does not move the
 * prefetch base.
 */
fun serveSeekRestartHead(client: Socket, start: Number, reqEnd: Number): Unit {
  val last = seekRestartHeadLast(start, reqEnd);
  val savedLastServed = lastServeEndExcl;
  serveRangeFrom(client, start, last, streamPipeGen);
  if (streamLiveStart < 0.0) lastServeEndExcl = savedLastServed;
}


/**
 * Stops serving but keeps the registered listeners. Bumping both generations ends warm-up,
 * prefetch and pipes; pulls are cancelled and the peer is told to stop stream uploads when there
 * was work. Clearing the cache deletes the temp file, and closing the server socket makes accept
 * throw so the loop exits.
 */
fun stopRangeServerKeepCallback(): Unit {
  streamPrepareGen++;
  val relPath = streamRelPath;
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
  // Only the reference is dropped here; the socket itself is not closed.
  activePipeClient = null
  streamMoovProbeDone = false; idlePrefetchRunning = false
  lastServeEndExcl = 0.0
  streamIslandEnd = 0.0; lastScrubMs = 0.0; lastStaleDropLogMs = 0.0; lastStaleDropOff = -1.0
  lastGuessLogMs = 0.0
  recentServeIdx = 0
  streamFilledPages.clear()
}

// Hook JVM shutdown once to wipe the temp files on exit.
fun armTempWipeOnExit() {
  if (tempWipeArmed) return
  tempWipeArmed = true
  Runtime.getRuntime().addShutdownHook(TempWipeHook())
}

// Delete everything inside dir, keeping dir itself.
fun wipeChildren(dir: File) {
  if (!dir.exists()) return
  val names = dir.list() ?: return
  for (name in names) {
    val f = File(dir, name)
    if (f.isDirectory()) wipeChildren(f)
    // Children are deleted before their directory, so each directory is empty when its delete is
    // tried.
    f.delete()
  }
}

// Named subdirectory of the external cache dir, or of the internal one if there is none.
fun cacheDirFile(name: String): File? {
  val ctx = UTSAndroid.getAppContext() ?: return null
  val dir = ctx.getExternalCacheDir() ?: ctx.getCacheDir() ?: return null
  return File(dir, name)
}

// Close the stream file and wipe the open-play temp dirs now.
fun clearOpenPlayTemp() {
  try { armTempWipeOnExit() } catch (_: Throwable) {}
  closeStreamRaf(true)
  cacheDirFile("natshare-open")?.let { wipeChildren(it) }
  cacheDirFile("natshare-stream")?.let { wipeChildren(it) }
}

/**
 * With deleteFile the temp file is removed after closing; path and URL are cleared either way, and
 * later ready notifications then carry an empty URL.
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
    // A fixed name means one stream file at a time; opening a new one deletes the previous one.
    val f = File(root, "play.mp4")
    if (f.exists()) f.delete()
    val raf = RandomAccessFile(f, "rw")
    // Regions never written hold no stream data, so only streamContiguousEnd and streamFilledPages
    // tell which regions can be read back.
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

/**
 * Writes under streamRafLock and updates the coverage markers. Example: prefix end 1 MiB and 256
 * KiB written at 1 MiB: the prefix grows to 1.25 MiB. The same write at 10 MiB leaves the prefix
 * and starts an island ending at 10.25 MiB. A write that reaches the prefix moves it only to its
 * own end; pages written further on stay counted in streamFilledPages alone.
 */
fun writeStreamAt(offset: Number, data: ByteArray) {
  if (streamRaf == null || data.size == 0) return
  streamRafLock.lock()
  try {
    streamRaf!!.seek(offset.toLong())
    streamRaf!!.write(data)
    val end = offset + data.size.toDouble()
    // Extend the gap-free prefix when this write touches its end.
    val endBefore = streamContiguousEnd
    if (offset <= streamContiguousEnd && end > streamContiguousEnd) streamContiguousEnd = end
    // Once the file holds the whole stream, the page is told it may play the local file instead.
    if (endBefore < rangeFileSize && streamContiguousEnd >= rangeFileSize) notifyStreamFileUrl(streamPreferLocalCb)
    if (offset > streamContiguousEnd) {
      // Past a hole: start, extend or move the island.
      if (streamIslandEnd <= streamContiguousEnd) streamIslandEnd = end
      else if (offset <= streamIslandEnd && end > streamIslandEnd) streamIslandEnd = end
      else if (offset > streamIslandEnd) streamIslandEnd = end
    } else if (streamContiguousEnd >= streamIslandEnd && streamIslandEnd > 0) {
      // The prefix has caught up with the island.
      streamIslandEnd = 0.0
    }
    // Skipped when the write threw, so a failed write never marks pages filled.
    markStreamFilled(offset, data.size.toDouble())
  } catch (e: Throwable) {
    // write failed: leave the gap unfilled
  } finally {
    streamRafLock.unlock()
  }
}

// Mark every page lying wholly inside [offset, offset+length) as filled.

fun markStreamFilled(offset: Number, length: Number) {
  if (length <= 0) return
  val end = offset + length
  var page = offset.div(STREAM_PAGE).toInt()
  // round up to the first page starting at or after offset
  if (offset > page.toDouble() * STREAM_PAGE.toDouble()) page += 1
  // Example: offset 70,000 and length 200,000 end at 270,000; rounding up starts at page 2
  // (131,072), pages 2 and 3 end by 262,144 and are marked, while the partial pages 1 and 4 are
  // not.
  while ((page + 1).toDouble() * STREAM_PAGE.toDouble() <= end) {
    streamFilledPages[page.toString()] = "1"
    page += 1
  }
}

/**
 * Every page the span touches must be marked, partial first and last pages included. Example:
 * offset 70,000 with length 100 needs page 1 alone.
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
  // The tail check needs only the file size as its bound, since the tail runs to the end.
  if (streamCacheTail != null && start >= streamCacheTailStart && start + len <= rangeFileSize) return true
  // Inside the contiguous prefix, or every page of the span filled.
  if (start < streamContiguousEnd && start + len <= streamContiguousEnd) return true
  return streamRegionFilled(start, len)
}

// Bytes immediately readable at `start`. 0 if nothing ready there.
fun bytesReadyAt(start: Number): Number {
  if (start < 0 || start >= rangeFileSize) return 0.0
  // Checked in order: tail, gap-free prefix, head cache, then filled pages, so an answer from
  // pages is capped at STREAM_SEED_WINDOW.
  if (streamCacheTail != null && start >= streamCacheTailStart) {
    return rangeFileSize - start
  }
  if (start < streamContiguousEnd) return streamContiguousEnd - start
  if (start < streamCacheHeadEnd) return streamCacheHeadEnd - start
  // Otherwise count filled pages from start.
  return filledPrefixLen(start, STREAM_SEED_WINDOW)
}

// Round pos down to a multiple of step; 0 when either is not positive.
fun alignDown(pos: Number, step: Number): Number {
  if (pos <= 0 || step <= 0) return 0.0
  // Example: alignDown(600,000, 262,144) gives 524,288.
  return (pos.div(step).toInt()).toDouble() * step
}

// Length of the run of filled pages starting at offset, capped at length.
fun filledPrefixLen(offset: Number, length: Number): Number {
  if (length <= 0) return 0.0
  val last = offset + length - 1.0
  var page = offset.div(STREAM_PAGE).toInt()
  val end = last.div(STREAM_PAGE).toInt()
  if (streamFilledPages[page.toString()] == null) return 0.0
  // Example: offset 70,000 with pages 1 and 2 filled and page 3 not: page 1 covers 61,072 bytes,
  // page 2 raises that to 126,608, and the result is 126,608 unless length is smaller.
  var covered = ((page + 1).toDouble() * STREAM_PAGE.toDouble()).minus(offset)
  page += 1
  while (page <= end) {
    if (streamFilledPages[page.toString()] == null) break
    covered = ((page + 1).toDouble() * STREAM_PAGE.toDouble()).minus(offset)
    page += 1
  }
  val out: Number = if (covered > length) length else covered
  if (out < 0) return 0.0
  return out
}

// Pull size at pos: one FILL_CHUNK, clipped to the cached tail start (or end of file).
// `_want` is not used.
fun preferredPullLen(pos: Number, _want: Number): Number {
  var limit: Number = rangeFileSize
  if (streamCacheTailStart > 0 && streamCacheTailStart < rangeFileSize) limit = streamCacheTailStart
  if (pos >= limit) return 0.0
  val n: Number = FILL_CHUNK
  // Example: tail start 5,805,696 and pos 5,700,000 give 105,696 bytes instead of a full chunk.
  if ((pos + n) > limit) return limit - pos
  return n
}

// Hand the stream file URL to the ready callback on the main thread.
fun notifyStreamFileReady() {
  notifyStreamFileUrl(streamFileReadyCb)
}

// Hand the stream file URL to cb on the main thread.
fun notifyStreamFileUrl(cb: ((String) -> Unit)?) {
  // Snapshot the URL before dispatch, so a later closeStreamRaf, which clears streamFileUrl,
  // cannot change what the callback receives.
  val u = streamFileUrl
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
  // Example: a 1 GiB file and a read from 100 MiB to 110 MiB: 10 MiB exceeds the 8 MiB span limit
  // with more than 32 MiB remaining, so the read is ignored.
  if ((endInclusive - start + 1.0) > spanThresh && (rangeFileSize - start) > remainThresh) return
  val e = endInclusive + 1.0
  if (e > lastServeEndExcl) lastServeEndExcl = e
}

fun prefetchTargetEnd(): Number {
  // STREAM_PREFETCH_AHEAD past the last serve end, or past the live start if nothing was served.
  val base: Number = if (lastServeEndExcl <= 0 && streamLiveStart > 0) streamLiveStart
    else lastServeEndExcl
  // Example: a last served end of 50 MiB gives 66 MiB, lowered to the tail start or the file size
  // when those come first.
  var target = base + STREAM_PREFETCH_AHEAD
  if (target > rangeFileSize) target = rangeFileSize
  if (streamCacheTailStart > 0 && target > streamCacheTailStart) target = streamCacheTailStart
  return target
}

// Next offset to pull: the island end or live start while the player reads away from the
// contiguous end, else the end of what is already filled.
fun prefetchPullPos(): Number {
  if (streamLiveStart >= 0 && !nearOffset(streamContiguousEnd, streamLiveStart)) {
    // While the player reads away from the prefix, filling continues at the island end when the
    // island already runs past the live start.
    if (streamIslandEnd > streamLiveStart) return streamIslandEnd
    return streamLiveStart
  }
  if (streamIslandEnd > streamContiguousEnd + 0.0) return streamIslandEnd
  return streamContiguousEnd
}

/**
 * Starts at most one background filler, only after the movie index is probed and outside a scrub
 * holdoff. The loop pulls one chunk at prefetchPullPos toward prefetchTargetEnd and writes it,
 * sleeping briefly while HTTP handlers wait, a serve runs or a holdoff lasts, and exits when the
 * server stops, the prepare generation changes or the probe flag clears.
 */
fun ensureIdlePrefetchRunning() {
	if (idlePrefetchRunning || !rangeRunning || !streamMoovProbeDone) return
	if (inSeekHoldoff()) return
	idlePrefetchRunning = true
	val gen = streamPrepareGen
	UTSAndroid.getDispatcher("io").async({ _ ->
		try {
			while (rangeRunning && gen == streamPrepareGen && streamMoovProbeDone) {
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
				// Blocks on the single pull slot, so it also waits behind any on-demand pull.
				val box = nativePullRange(pos, want)
				if (box != null && box.ok && box.data != null && box.data!!.size > 0) {
					writeStreamAt(pos, box.data!!)
				} else {
					try { Thread.sleep(200) } catch (_: Throwable) {}
				}
			}
		} catch (_: Throwable) {}
		// Cleared whenever the loop ends, so a later served request can start a new one.
		idlePrefetchRunning = false
	})
}


fun onStreamFileReady(callback: (String) -> Unit) {
	streamFileReadyCb = callback
}

fun stopRangeServer() {
	stopRangeServerKeepCallback()
}

fun getStreamDuration(): Number {
	return streamDurationSec
}

/**
 * Bytes from 0 that are present in the temp file.
 */
fun getStreamContiguousEnd(): Number {
	return streamContiguousEnd
}

/**
 * End of the bytes delivered to the player below the tail cache.
 */
fun getStreamDeliveredEnd(): Number {
	return lastServeEndExcl
}


/**
 * Only a listed extension from the name reaches the URL. Example: Movie.MKV gives stream.mkv,
 * a.txt gives stream.mp4, and a name ending in a dot or without one gives stream.mp4.
 */
fun safeStreamPath(fileName: String): String {
	val dot = fileName.lastIndexOf(".")
	var ext = "mp4"
	if (dot >= 0 && dot < fileName.length - 1) {
		val e = fileName.substring(dot + 1).toLowerCase()
		when (e) {
			"mp4", "mov", "mkv", "webm", "avi", "3gp", "m4v" -> ext = e
		}
	}
	return "stream.$ext"
}

/**
 * Script answer to an onRangeNeed request; the box is stored under reqId for requestRangeBytes to
 * pick up, with data kept only when ok and non-empty.
 */
fun fulfillRangeB64(reqId: String, ok: Boolean, dataB64: String, error: String) {
	val n = RangeReplyBox()
	n.ok = ok
	n.done = true
	n.error = error
	if (ok && dataB64.length > 0) n.data = b64Decode(dataB64) else n.data = null
	rangeReplies[reqId] = n
}

// 文件头/尾 seed 区间内的探测读
fun isStreamProbeRange(start: Number): Boolean {
	if (start <= 0.0 || rangeFileSize <= 0.0) return false
	if (streamCacheTail != null && start >= streamCacheTailStart) return true
	// Example: in a 100 MiB file a read at 80 MiB is within 32 MiB of the end and counts as a
	// probe; with a 1 MiB head, a read at 3 MiB counts too, being below head end plus 4 MiB.
	if (rangeFileSize - start <= STREAM_SEED_WINDOW * 8.0) return true
	// 落在 index 锁定点之前的读不算 probe
	if (seekTargetOff >= 65536.0 && start >= 65536.0 && start < seekTargetOff - DUAL_READ_SLACK) return false
	if (start < streamCacheHeadEnd + STREAM_SEED_WINDOW) return true
	return false
}


/**
 * Within DUAL_READ_SLACK on either side; negative positions, used as none markers, are never near
 * anything. Example: 100 MiB and 110 MiB are near, 100 MiB and 120 MiB are not.
 */
fun nearOffset(pos: Number, origin: Number): Boolean {
	return pos >= 0.0 && origin >= 0.0 && (pos - origin) <= DUAL_READ_SLACK && (pos - origin) >= 0.0 - DUAL_READ_SLACK
}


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


/** 旧请求回 204 并关闭连接。 */
@Throws(IOException::class)
fun parkStaleClient(client: Socket, start: Number) {
	val now: Number = System.currentTimeMillis()
	if (!numberEquals(start, lastStaleDropOff) || now - lastStaleDropLogMs > 2000.0) {
		lastStaleDropOff = start
		lastStaleDropLogMs = now
	}
	// 204 with no body makes the player drop this request; the markers above only rate-limit
	// repeats.
	writeText(client, "HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n")
	safeCloseSocket(client)
}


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
 * Pushes pos onto the four-slot history and drops the oldest; a position near one already recorded
 * is not added again.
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
	// With no committed live start, any non-negative offset counts as on the island.
	if (streamLiveStart < 0.0) return true
	if (isAbandoned(start) && !nearOffset(start, streamLiveStart)) return false
	var base = streamLiveStart
	if (lastServeEndExcl > base) base = lastServeEndExcl
	if (lastServeStart > base) base = lastServeStart
	return start >= streamLiveStart - DUAL_READ_SLACK && start <= base + DUAL_READ_SLACK
}

/**
 * Makes start the new playback origin: a far-off previous origin is abandoned, serve markers
 * restart at start, and the scrub time starts the 8 s holdoff and 2 s debounce.
 */
fun commitLiveStart(start: Number) {
	if (streamLiveStart >= 0.0 && !nearOffset(start, streamLiveStart)) abandonOffset(streamLiveStart)
	streamLiveStart = start
	lastServeStart = start
	lastServeEndExcl = start
	streamIslandEnd = start
	lastScrubMs = System.currentTimeMillis()
}

/**
 * True for SEEK_HOLD_MS after the last scrub.
 */
fun inSeekHoldoff(): Boolean {
	if (lastScrubMs <= 0.0) return false
	return System.currentTimeMillis() - lastScrubMs < SEEK_HOLD_MS
}

fun inSeekDebounce(): Boolean {
	if (lastScrubMs <= 0.0) return false
	return System.currentTimeMillis() - lastScrubMs < SEEK_DEBOUNCE_MS
}

/**
 * True at once for probes; otherwise waits in 40 ms steps, while the request stays near the live
 * start and not stale, until the 2 s debounce has passed. False when the server stops, the request
 * turns stale or the live start moves away.
 */
fun waitSeekSettled(start: Number): Boolean {
	if (isStreamProbeRange(start)) return true
	while (rangeRunning && !isStaleRequest(start) && streamLiveStart >= 0.0 && nearOffset(start, streamLiveStart)) {
		if (!inSeekDebounce()) return true
		try { Thread.sleep(40) } catch (_: Throwable) {}
	}
	return false
}

/**
 * A jump of more than 16 MiB from the live start that no other rule explains: not a probe, guess,
 * rewrite candidate, target read, island read or abandoned position.
 */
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


/**
 * Each accepted connection runs on its own io task; closing the server socket makes accept throw,
 * and the loop ends once rangeRunning is false or the socket is closed.
 */
fun acceptLoop(ss: ServerSocket) {
	while (rangeRunning) {
		try {
			val c = ss.accept() ?: continue
			UTSAndroid.getDispatcher("io").async({ _ ->
				handleClient(c)
			})
		} catch (_: Throwable) {
			if (!rangeRunning || ss.isClosed) break
		}
	}
}

/**
 * Handles one player connection: parses GET or HEAD and the Range header, applies passthrough or
 * the seek heuristics to reject, park, wait on or clamp the request, then serves it from cache or
 * through a serve slot. Every path closes the socket, errors included.
 */
fun handleClient(client: Socket) {
	var serveOk = false
	var scrubJump = false
	var endIncl: Number = 0
	var reqEnd: Number = 0
	var hasRange = false
	var acquired = false
	var start: Number = 0
	try {
		// The 15 s timeout covers reading the header only; it is lifted afterwards so long pipes
		// waiting on pulls are not cut.
		client.setSoTimeout(15000)
		val req = readHttpRequest(client)
		try {
			client.setSoTimeout(0)
		} catch (ignored: Throwable) {
		}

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
		// Range parsing: bytes=100-199 gives start 100 and end 199; bytes=100- is open-ended to
		// the last byte; bytes=-500 leaves start 0 and sets end 500. A Range line without '=' or
		// '-' only marks the request as ranged.
		val rIdx = req.indexOf("Range:")
		if (rIdx >= 0) {
			val rEnd = req.indexOf("\n", rIdx)
			val rLine = if (rEnd > rIdx) (req).substring(rIdx, rEnd) else (req).substring(rIdx)
			val eq = rLine.indexOf("=")
			if (eq >= 0) {
				val spec = (rLine).substring(eq + 1).trim()
				val dash = spec.indexOf("-")
				if (dash >= 0) {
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
					hasRange = true
				}
			} else {
				hasRange = true
			}
		}
		// Clamps the end into start..size - 1.
		endIncl = reqEnd
		if (endIncl < start) endIncl = start
		if (endIncl >= rangeFileSize) endIncl = rangeFileSize - 1

		// HEAD reports the full size and byte-range support, with no body.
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
		// May block the first request while head and tail are fetched; afterwards it returns at
		// once.
		ensureStreamCacheWarm()
		// Passthrough serves the request as asked: no Range header gets a 200 for the whole file,
		// otherwise a 206 from start to the requested or last byte.
		if (streamPassthrough) {
			val passthroughGen = streamPipeGen
			if (!hasRange) {
				serveProgressive(client, passthroughGen)
				return
			}
			if (openEnded) endIncl = (rangeFileSize - 1.0)
			if (endIncl < start) endIncl = start
			serveRangeFrom(client, start, endIncl, passthroughGen)
			return
		}
		// Small head reads during a seek get a short 206 instead of a full pipe.
		if (isSeekRestartJunk(start)) {
			serveSeekRestartHead(client, start, endIncl)
			return
		}
		maybePreferLinearRange(start)
		// A half-bitrate guess is refused only when it is not hot, one was already served, a later
		// pipe has superseded it, and its first chunk is cached; otherwise it is served and
		// remembered.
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
		// Requests more than 16 MiB before the target are later cut to one small chunk.
		val farBehind = isFarBeforeSeekTarget(start)
		// Live start as it was before this request; later checks compare against it.
		val liveStart = streamLiveStart
		// The first non-probe, non-far request after a reset becomes the live start.
		if (liveStart < 0.0 && !isStreamProbeRange(start) && !farBehind) {
			streamLiveStart = start
		}
		val tinyHold = inSeekTinyHold()
		scrubJump = isScrubJump(start)
		// dualRead: the request lies at or beyond 16 MiB before the seek target. pastLive: it also
		// lies more than 16 MiB beyond the previous live start.
		val dualRead = (seekTargetOff).toDouble() >= 65536.0 && (start).toDouble() >= (seekTargetOff - DUAL_READ_SLACK).toDouble() && !isStreamProbeRange(start)
		val pastLive = dualRead && liveStart >= 0.0 && !nearOffset(start, liveStart) && (start).toDouble() > (liveStart).toDouble()
		// A genuine scrub commits a new live start; moves toward the seek target are handled by
		// the next block.
		if (scrubJump && !pastLive && !farBehind) {
			rangeOnlyMode = true
			commitLiveStart(start)
			seekTinyUntilMs = 0.0
			noteServeStart(start)
		}
		// Toward the target: unless a guess is hot, the old pipe is cut when the request moved
		// past the live start or a pipe runs elsewhere, and this start becomes live.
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
			// A second connection starting within 16 MiB after the pipe already streaming toward
			// the target is closed without a reply.
			if (activePipeClient != null && targetPipeStart >= 0.0 && (start).toDouble() >= (targetPipeStart).toDouble() && (start).toDouble() < ((targetPipeStart + STREAM_PREFETCH_AHEAD)).toDouble()) {
				safeCloseSocket(client)
				return
			}
			targetPipeStart = start
		}
		// Stale reads are parked with 204 before any waiting.
		if (!scrubJump && !isStreamProbeRange(start) && !shouldRewriteSeekStart(start)
			&& isStaleRequest(start)
		) {
			parkStaleClient(client, start)
			return
		}
		// During a scrub or its debounce, the request waits for the seek to settle; one that turns
		// stale meanwhile is parked, others are closed without a reply.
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
		if (!isStreamProbeRange(start) && !shouldRewriteSeekStart(start)
			&& isStaleRequest(start)
		) {
			parkStaleClient(client, start)
			return
		}
		// Span limits: 16 MiB during a holdoff or range-only mode, 4 MiB otherwise. Example: with
		// no Range header, the index probed and no hold, the whole file is sent as a 206; with a
		// hold, bytes 0 to 16 MiB - 1. For ranged requests the caps apply only when more than 32
		// MiB remain after start.
		val seekHold = inSeekHoldoff() || rangeOnlyMode
		val streamWindow = STREAM_SEED_WINDOW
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

		// During a tiny hold, a far-behind read or a hot guess, non-probe reads beyond 64 KiB get
		// at most one 256 KiB chunk.
		if ((tinyHold || farBehind || halfGuessHot()) && !isStreamProbeRange(start) && (start).toDouble() >= 65536.0) {
			val capEnd = (start + FILL_CHUNK - 1)
			if (endIncl > capEnd) endIncl = capEnd
			if (endIncl >= rangeFileSize) endIncl = rangeFileSize - 1
			if (farBehind) {
				val nowGuess = System.currentTimeMillis()
				if ((nowGuess - lastGuessLogMs).toDouble() > 2000.0) {
					lastGuessLogMs = (nowGuess)
				}
			}
		}

		// A real playback read beyond the head ends the expect-seek window.
		if (!isStreamProbeRange(start) && (start).toDouble() >= 65536.0) {
			expectPlayerSeek = false
		}
		val reqLen = endIncl - start + 1
		val probeRange = isStreamProbeRange(start)
		// A request served straight from cache needs no slot: it must be fully cached and either a
		// probe or at least 256 KiB long.
		serveOk = (hasRange && rangeFullyCached(start, endIncl)) && (probeRange || reqLen >= FILL_CHUNK)

		// Counts this handler as waiting so idle prefetch holds off its pulls until the finally
		// block.
		httpWaiters.incrementAndGet()
		try {
			if (!serveOk) {
				// Without a free slot, the request is shortened to what is already readable;
				// failing that, it polls for 800 ms in 20 ms steps for readable bytes or a slot.
				if (httpServeSlots.tryAcquire()) {
					acquired = true
				} else {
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
				// A slot holder may pull missing bytes on demand while serving.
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

			// Slot holders become the active pipe so a later seek can cut them; half-bitrate
			// guesses are left out.
			if (acquired && !isHalfBitrateGuess(start)) activePipeClient = client
			val pge = streamPipeGen

			if (!scrubJump && acquired) noteServeStart(start)
			// A read within 32 MiB of the end is taken as the player having read the movie index,
			// which enables idle prefetch.
			val startupTailRequest = (rangeFileSize - start) <= streamWindow * 8.0
			if (startupTailRequest) streamMoovProbeDone = true
			// Paused while serving and resumed in finally, even when the serve throws.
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
			// Stale requests do not move the prefetch base.
			if (!isStaleRequest(start)) noteServeEnd(start, endIncl)
			if (streamDurationSec <= 0.0 && streamMoovProbeDone) refreshStreamDuration()
			// Prefetch starts only after a slot-held playback read outside the end region.
			if (acquired && !isStaleRequest(start) && streamMoovProbeDone && (rangeFileSize - start) > streamWindow * 8.0) {
				ensureIdlePrefetchRunning()
			}
		} finally {
			// The slot and active-pipe mark are released only by the handler that took them.
			if (acquired) {
				if (activePipeClient == client) {
					activePipeClient = null
				}
				httpServeSlots.release()
			}
			httpWaiters.decrementAndGet()
		}
	} catch (err: Throwable) {
		// Any failure reopens background filling and closes the connection.
		backgroundFillPaused = false
		safeCloseSocket(client)
	}
}

/**
 * Clamps start and end into the file, sends a 206 header, pipes the body, then closes. Example:
 * start 100 and end 199 of a 1000-byte file give Content-Range bytes 100-199/1000 and
 * Content-Length 100.
 */
fun serveRangeFrom(client: Socket, start: Number, endInclusive: Number, pipeGen: Int) {
	try {
		var start = start
		var endIncl = endInclusive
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
		pipeStreamFrom(outS, start, NumberKt.plus(endIncl, 1.0), pipeGen)
		safeCloseSocket(client)
	} catch (e: Throwable) {
		safeCloseSocket(client)
	}
}

/**
 * Sends a 200 for the whole file, writing the head cache directly and piping the rest from its
 * end.
 */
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

/**
 * Copies start..endExclusive in pieces of up to 256 KiB through readStreamSlice, stopping when the
 * server stops or the pipe generation changes. An empty slice is retried every 50 ms; after 20 in
 * a row, about one second, the response ends early.
 */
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
		if (streamPipeGen != pipeGen) {
			break
		}
		if (data == null || data.size == 0) {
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
		stallRetries = 0
		out.write(data)
		out.flush()
		pos = NumberKt.plus(pos, data.size)
		// Advances the delivered end only below the tail cache.
		if (NumberKt.compareTo(pos, lastServeEndExcl) > 0 && (streamCacheTail == null || NumberKt.compareTo(pos, streamCacheTailStart) < 0)) {
			lastServeEndExcl = pos
		}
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
	// A span that crosses the tail start is cut at it, so the tail copy below only sees spans that
	// begin inside the tail.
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
	// Nothing local: a 256 KiB window aligned below offset is pulled, written to the temp file,
	// and the wanted part cut out. Example: offset 600,000 and want 262,144: window 524,288,
	// 262,144 bytes pulled, 75,712 skipped, 186,432 returned.
	val chunk = FILL_CHUNK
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
		if (NumberKt.compareTo(needOff, replyLen) >= 0) {
			return null
		}
		val available = NumberKt.minus(replyLen, needOff)
		val sliceWant = if (NumberKt.compareTo(available, want) <= 0) available else want
		// When the reply starts at offset and is exactly the wanted length, it is returned without
		// a copy.
		if (NumberKt.compareTo(needOff, 0.0) <= 0 && NumberKt.numberEquals(sliceWant, replyLen)) {
			return reply.data
		}
		val sliceOut = ByteArray(sliceWant.toInt())
		System.arraycopy(reply.data!!, needOff.toInt(), sliceOut, 0, sliceWant.toInt())
		return sliceOut
	}
	return null
}

/**
 * Returns a copy only when the whole span lies inside the head or inside the tail cache; a span
 * crossing either edge gives null.
 */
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

/**
 * Inside the gap-free prefix the read is clipped to the prefix end; elsewhere, unless the span
 * sits in the tail region, it is clipped to the run of filled pages and nothing is returned when
 * that run is empty. A short read returns null.
 */
fun tryReadStreamFile(offset: Number, length: Number): ByteArray? {
	if (streamRaf == null || NumberKt.compareTo(length, 0.0) <= 0) {
		return null
	}
	var want = length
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
	streamRafLock.lock()
	try {
		val lenI = want.toInt()
		val buf = ByteArray(lenI)
		val raf = streamRaf!!
		raf.seek(offset.toLong())
		val got = raf.read(buf)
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

/**
 * Native pull first when a relPath is set; only a null result, not a failed box, falls through to
 * the script listener, whose reply is polled every 15 ms for up to 180 s while the server runs.
 */
fun requestRangeBytes(offset: Number, length: Number): RangeReplyBox? {
	if (streamRelPath.length > 0) {
		val direct = nativePullRange(offset, length)
		if (direct != null) {
			return direct
		}
	}
	val cb = rangeNeedCb ?: return null
	val id = "r" + rangeSeq.getAndIncrement()
	UTSAndroid.getDispatcher("main").async({ _ ->
		try {
			cb.invoke(id, offset, length)
		} catch (e: Throwable) {
			fulfillRangeB64(id, false, "", "callback error")
		}
	})
	val timeout = NumberKt.plus(System.currentTimeMillis(), RANGE_WAIT_MS)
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
 * Big-endian unsigned 32-bit read into a Number, so values of 2^31 and above stay positive.
 * Example: bytes 00 00 01 00 give 256.
 */
fun beU32(data: ByteArray, index: Int): Number {
	return (u8At(data, index) + 0.0) * 16777216.0 + (u8At(data, index + 1) + 0.0) * 65536.0 + (u8At(data, index + 2) + 0.0) * 256.0 + (u8At(data, index + 3) + 0.0)
}

fun beU64(data: ByteArray, index: Int): Number {
	return NumberKt.plus(NumberKt.times(beU32(data, index), 4294967296.0), beU32(data, index + 4))
}

/**
 * Scans byte by byte for the mvhd type and reads timescale and duration at the version 0 or
 * version 1 positions; the first result between 0.2 s and one day wins. Example: timescale 1000
 * and duration 90,000 give 90 s.
 */
fun tryParseMp4Duration(data: ByteArray?): Number {
	if (data == null) {
		return 0.0
	}
	val len = data.size
	if (len < 32) {
		return 0.0
	}
	var i = 0
	while (i <= len - 24) {
		if (u8At(data, i) == 'm'.code && u8At(data, i + 1) == 'v'.code && u8At(data, i + 2) == 'h'.code && u8At(data, i + 3) == 'd'.code) {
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
				if (NumberKt.compareTo(sec, 0.2) >= 0 && NumberKt.compareTo(sec, 86400.0) <= 0) {
					return sec
				}
			}
		}
		i++
	}
	return 0.0
}

/**
 * Rounds down to a multiple of FILL_CHUNK, kept between one chunk and one chunk short of the end;
 * offsets below one chunk pass unchanged. Example: 1,000,000 in a 10 MB file gives 786,432.
 */
fun alignFillChunk(off: Number): Number {
	var outN = off
	val chunk = FILL_CHUNK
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

/**
 * Walks sibling boxes from 'from' until 'to' and returns the first of the given type, or -1 when a
 * box size is invalid or runs past 'to'.
 */
fun mp4FindBox(data: ByteArray, from: Int, to: Int, c0: Int, c1: Int, c2: Int, c3: Int): Int {
	if (from < 0 || to > data.size) {
		return -1
	}
	var p: Number = from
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

/**
 * End offset of a box, or -1 when it is smaller than a header, passes limit or would overflow an
 * Int. Example: offset 100, size 50 and limit 200 give 150.
 */
fun mp4BoxEnd(off: Int, size: Number, limit: Int): Int {
	if (off < 0 || NumberKt.compareTo(size, 8.0) < 0) {
		return -1
	}
	val end = NumberKt.plus(off + 0.0, size)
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
	// A box claiming more bytes than remain is invalid here, so a box cut off by the end of the
	// buffer is rejected.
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
	// Example: 30 s into a 120 s file of 400,000,000 bytes gives 100,000,000, aligned down to
	// 99,876,864.
	return alignFillChunk(NumberKt.times(NumberKt.div(tSec, streamDurationSec), rangeFileSize))
}

// MP4 stream helpers: locating MP4 boxes, mapping a sample time to a byte offset,
// and warming the stream cache.

// Returns the offset of a moov box that runs exactly to the end of the buffer.
fun mp4FindMoovAtTailEnd(data: ByteArray): Int {
	val n = data.size
	val m = mp4FindBox(data, 0, n, 0x6d, 0x6f, 0x6f, 0x76)
	if (m >= 0 && mp4BoxEnd(m, mp4BoxSize(data, m), n) == n) return m
	// Fallback: byte-by-byte search for a moov-typed box of at least 32 bytes ending exactly at
	// the buffer end, for a tail that begins mid-box; otherwise the first sibling match or -1 is
	// returned.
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

/**
 * Walks the stts entries of (count, delta) to find the sample holding mediaTime. Example: one
 * entry of 1000 samples with delta 512 and a media time of 51,200 gives sample 100; past all
 * entries it returns the total sample count.
 */
fun mp4SttsSample(data: ByteArray, sttsOff: Int, mediaTime: Number): Number {
	var remaining = mediaTime
	val n = data.size
	val end = mp4BoxEnd(sttsOff, mp4BoxSize(data, sttsOff), n)
	if (end < 0 || sttsOff + 16 > end) return 0.0
	val entryCount = beU32(data, sttsOff + 12)
	var pos = sttsOff + 16
	var i: Number = 0.0
	var sampleIndex: Number = 0.0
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

/**
 * Maps a sample index to a file offset: stsc runs give the chunk and the sample's place in it,
 * stco or co64 gives the chunk start, and stsz sizes of the earlier samples in that chunk are
 * added. Example: one stsc entry of 10 samples per chunk and sample 25 give chunk 3 with five
 * samples before it, so the offset is chunk 3's start plus the sizes of samples 20 to 24.
 */
fun mp4SampleToOffset(data: ByteArray, stscOff: Int, stszOff: Int, stcoOff: Int, co64: Boolean, sample: Number): Number {
	var sampleIndex = sample
	val n = data.size
	if (stscOff < 0 || stszOff < 0 || stcoOff < 0) return 0.0
	val stscEnd = mp4BoxEnd(stscOff, mp4BoxSize(data, stscOff), n)
	val stszEnd = mp4BoxEnd(stszOff, mp4BoxSize(data, stszOff), n)
	val stcoEnd = mp4BoxEnd(stcoOff, mp4BoxSize(data, stcoOff), n)
	if (stscEnd < 0 || stszEnd < 0 || stcoEnd < 0) return 0.0
	if (stscOff + 16 > stscEnd || stszOff + 20 > stszEnd || stcoOff + 16 > stcoEnd) return 0.0
	val stsc0 = beU32(data, stscOff + 12)
	val stsz0 = beU32(data, stszOff + 12)
	val fixedSz = beU32(data, stszOff + 16)
	val chunkCount = beU32(data, stcoOff + 12)
	if (stsc0 < 1 || chunkCount < 1 || sampleIndex < 0) return 0.0
	var foundChunk: Number = 1.0
	var firstSample: Number = 0.0
	var se: Number = 0.0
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
		if (pos < 0 || pos + 8.0 > stcoEnd || pos > 2.14748364E9) return 0.0
		chunkOff = beU64(data, pos.toInt())
	} else {
		val pos = (stcoOff + 16.0) + chunkIdx * 4
		if (pos < 0 || pos + 4.0 > stcoEnd || pos > 2.14748364E9) return 0.0
		chunkOff = beU32(data, pos.toInt())
	}
	var sampleOffset: Number = 0.0
	var j: Number = 0.0
	while (j < firstSample) {
		// A non-zero field at stsz +12 gives one size for every sample; otherwise sizes come from
		// the table, bounded by the count at +16.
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

/**
 * Uses the tail cache only. Walks the trak boxes inside moov (or the whole tail when none is
 * found), keeps tracks whose handler is vide, converts tSec with that track's mdhd timescale and
 * maps the sample to a byte offset. The first result between 64 KiB and the file size is aligned
 * and returned; 0 means no usable index.
 */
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
		// Timescales outside 1 to 10,000,000 are treated as corrupt.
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
		// Example: tSec 30 with timescale 90,000 gives media time 2,700,000.
		val mediaTime = tSec * timescale
		val sampleIndex = mp4SttsSample(tail, stts, mediaTime)
		val byteOff = mp4SampleToOffset(tail, stsc, stsz, stcoF, co64, sampleIndex)
		if (byteOff >= 65536 && byteOff < rangeFileSize) {
			return alignFillChunk(byteOff)
		}
		p = trakEnd
	}
	return 0.0
}

fun shouldRewriteSeekStart(start: Number): Boolean {
	// A rewrite happens only when the live position matches the moov-derived target and the
	// request lands more than 16 MiB before it.
	if (!seekTargetFromMoov || seekTargetOff < 65536) return false
	if (streamLiveStart < 0 || !nearOffset(streamLiveStart, seekTargetOff)) return false
	if (start < 0 || start < 65536) return false
	if (streamCacheTail != null && start >= streamCacheTailStart) return false
	if (rangeFileSize > 0) {
		// 8 x 4 MiB = 32 MiB; requests within the last 32 MiB of the file are left alone.
		val seedTail = STREAM_SEED_WINDOW * 8.0
		if (rangeFileSize - start <= seedTail) return false
	}
	return start < seekTargetOff - DUAL_READ_SLACK
}

fun refreshStreamDuration() {
	// Tail, then head, then a direct read of up to the last 4 MiB are tried. A failed parse keeps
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

/**
 * Loads up to the first 1 MiB, with one retry after 200 ms, into the head cache and temp file,
 * then the tail, then parses the duration. False when the server stops or the head cannot be
 * fetched; a failed tail does not fail warm-up. The index counts as probed only when both a tail
 * and a duration exist.
 */
fun ensureStreamCacheWarm(): Boolean {
	if (streamCacheReady) return true
	if (rangeFileSize <= 0 || streamRelPath.length == 0 || !rangeRunning) return false
	var head: Number = WARM_HEAD
	if (head > rangeFileSize) head = rangeFileSize
	var reply = nativePullRange(0.0, head)
	if (!rangeRunning) return false
	val firstData = reply?.data
	if (reply == null || !reply.ok || firstData == null || firstData.isEmpty()) {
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
		return false
	}
	streamCacheHead = replyData
	streamCacheHeadEnd = replyData.size
	writeStreamAt(0.0, streamCacheHead!!)
	if (!rangeRunning) return false
	warmTailChunked()
	if (!rangeRunning) return false
	streamCacheReady = true
	refreshStreamDuration()
	if (streamCacheTail != null && streamDurationSec > 0) {
		streamMoovProbeDone = true
	}
	return true
}

// close：先 shutdownOutput 让接收端 read 空返，再关套接字；空指针/异常静默忽略。
fun closeActivePipeClient() {
	val c: Socket = activePipeClient ?: return
	activePipeClient = null
	try {
		c.shutdownOutput()
	} catch (_: Throwable) {}
	safeCloseSocket(c)
}

// DlJob map key format: sessionId + "\n" + rel_path
fun dlJobKey(sessionId: String, relPath: String): String {
	return (sessionId + "\n") + relPath
}

/**
 * Listener setters for download progress, completion and errors; each replaces the previous
 * listener.
 */
fun onFileProgress(callback: (relPath: String, received: Number, size: Number, sessionId: String) -> Unit) {
	fileProgressCb = callback
}

fun onFileComplete(callback: (relPath: String, absPath: String, sessionId: String) -> Unit) {
	fileCompleteCb = callback
}

fun onFileError(callback: (relPath: String, error: String, sessionId: String) -> Unit) {
	fileErrorCb = callback
}

/**
 * Used to send frames when no UDP socket is bound.
 */
fun onFilePlaneSendUdp(callback: (ip: String, port: Number, dataB64: String) -> Unit) {
	fileSendUdpCb = callback
}

/**
 * Receives every outgoing frame while relay mode is on.
 */
fun onFilePlaneRelay(callback: (frameB64: String) -> Unit) {
	fileRelayCb = callback
}

fun setFilePlaneRelay(enabled: Boolean): Unit {
	fpRelay = enabled
}

/**
 * Meta requests and responses, and acks for transfers not driven natively, reach these listeners
 * on the main dispatcher.
 */
fun onFileMetaReq(callback: (jsonText: String, fromIp: String, fromPort: Number) -> Unit) {
	fileMetaReqCb = callback
}

fun onFileMetaResp(callback: (jsonText: String, fromIp: String, fromPort: Number) -> Unit) {
	fileMetaRespCb = callback
}

fun onFileAck(callback: (fileId: String, ackOffset: Number, done: Boolean) -> Unit) {
	fileAckCb = callback
}

/**
 * ip and port are taken independently when valid; invalid values keep the stored ones.
 */
fun updateFileFastPathPeer(peerIp: String, peerPort: Number) {
	if (peerIp.length > 0) {
		fpPeerIp = peerIp
		lastDatagramPeerIp = peerIp
	}
	if (peerPort > 0) {
		fpPeerPort = peerPort
		lastDatagramPeerPort = peerPort
	}
}

fun enableFileFastPath(sessionId: String, deviceId: String, peerIp: String, peerPort: Number) {
	// 已为同一 sessionId 开启时只刷新对端，不重置最近入站对端记录。
	val idempotent = fpEnabled && fpSessionId.length > 0 && fpSessionId == sessionId
	fpSessionId = sessionId
	fpDeviceId = deviceId
	if (!idempotent) {
		if (peerIp.length > 0 && peerPort > 0) {
			fpPeerIp = peerIp
			fpPeerPort = peerPort
			lastDatagramPeerIp = peerIp
			lastDatagramPeerPort = peerPort
		} else {
			lastDatagramPeerIp = ""
			lastDatagramPeerPort = 0
		}
	} else {
		if (peerIp.length > 0 && peerPort > 0) {
			fpPeerIp = peerIp
			fpPeerPort = peerPort
		}
	}
	fpEnabled = true
}

/**
 * Deletes every download job's file, clears temp and cancel marks, and cancels all uploads; range
 * pulls are left alone.
 */
fun disableFileFastPath(): Unit {
	fpEnabled = false
	fpRelay = false
	downloadTempByRel.clear()
	cancelledRelPaths.clear()
	try {
		val keys = Collections.list<String>(jobsByRel.keys())
		for (k in keys) {
			val job = jobsByRel.get(k) ?: continue
			abortDlJob(job)
		}
	} catch (_: Throwable) {}
	jobsByRel.clear()
	jobsByFileId.clear()
	earlyChunksByFileId.clear()
	cancelAllShareUploads()
}

fun isFileFastPathEnabled(): Boolean {
	return fpEnabled
}

/**
 * Fetches the last WARM_TAIL bytes, never reaching below streamCacheHeadEnd. Example: a
 * 10,000,000-byte file with head end 65,536 gives tailFrom 5,805,696 and sixteen pulls of 262,144
 * bytes. With head end 9,900,000 only 100,000 bytes are read.
 */
fun warmTailChunked() {
	if (rangeFileSize <= streamCacheHeadEnd) {
		return
	}
	var want: Number = WARM_TAIL
	val tailCap = rangeFileSize - streamCacheHeadEnd
	if (want > tailCap) want = tailCap
	var tailFrom = rangeFileSize - want
	if (tailFrom < streamCacheHeadEnd) {
		tailFrom = streamCacheHeadEnd
		want = rangeFileSize - tailFrom
	}
	if (want <= 0) return
	val chunk: Number = FILL_CHUNK
	// Tail warm-up gives up after 5 s or at the first failed or empty pull; whatever arrived by
	// then is kept.
	val deadline = System.currentTimeMillis() + 5000
	val buf = ByteArray(want.toInt())
	var got: Number = 0
	var pos = tailFrom
	while (rangeRunning && pos < rangeFileSize && got < want && System.currentTimeMillis() < deadline) {
		var curLen: Number = chunk
		if (curLen > rangeFileSize - pos) curLen = rangeFileSize - pos
		val reply = nativePullRange(pos, curLen)
		if (reply == null || !reply.ok) break
		val chunkData = reply.data
		val n = chunkData?.size ?: 0
		if (n <= 0) break
		val b = chunkData!!
		writeStreamAt(pos, b)
		val g = got.toInt()
		if (g + n <= buf.size) System.arraycopy(b, 0, buf, g, n)
		got += n
		pos += n
		// WarmTail 体内是完整 MP4 头时顺手露出时长（不额外读 IO）
		val dur = tryParseMp4Duration(b)
		if (dur > 0) streamDurationSec = dur
	}
	if (got > 0) {
		val tail = if (numberEquals(got, want)) buf else buf.copyOf(got.toInt())
		streamCacheTail = tail
		streamCacheTailStart = tailFrom
	}
}

// 读取 HTTP 请求头，直到空行为止（最多 64 行）
fun readHttpRequest(client: Socket): String {
	val stream = client.getInputStream()
	// The reader may buffer past the blank line; nothing reads this stream afterwards.
	val reader = BufferedReader(InputStreamReader(stream, utf8))
	var head = ""
	var lineCount = 0
	while (lineCount < 64) {
		val line = reader.readLine() ?: break
		head += line + "\n"
		lineCount += 1
		if (line.trim().isEmpty()) {
			break
		}
	}
	return head
}

fun writeText(client: Socket, text: String) {
	val stream = client.getOutputStream()
	stream.write(text.toByteArray(utf8))
	stream.flush()
}

// Integer decimal string suitable for Range headers from Number-typed parameters.
fun httpIntStr(v: Number): String {
	return v.toLong().toString()
}

/**
 * Example: rel a/b.mp4, offset 0 and length 1048576 give a/b.mp4|0|1048576; handleNsf1Meta
 * rebuilds the same key from the offset and length the peer echoes.
 */
fun rangePullKey(rel: String, offset: Number, length: Number): String {
	return ((((rel + "|") + httpIntStr(offset)) + "|") + httpIntStr(length))
}

fun safeCloseSocket(client: Socket) {
	try {
		client.close()
	} catch (_: Throwable) {}
}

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
    if (size <= 0) {
      try {
        fos.flush()
        fos.close()
      } catch (_: Throwable) {
      }
      job.fos = null
      return PrepareDownloadResult(true, finalAbs, "")
    }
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
    if (fileId.length > 0) {
      jobsByFileId[fileId] = job
      replayEarlyChunksForJob(job)
    }
    return PrepareDownloadResult(true, finalAbs, "")
  } catch (e: Throwable) {
    return PrepareDownloadResult(false, "", "" + e)
  }
}

/**
 * Prefers the external cache dir and creates the subdirectory; throws when no context or directory
 * is available.
 */
fun resolveNamedCacheDir(name: String): String {
  val ctx = UTSAndroid.getAppContext()
  if (ctx == null) throw UTSError("无 App Context")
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

/**
 * Paths starting with __chat__/ go to the chat cache, all others to the open cache.
 */
fun resolveOpenCacheDir(relPath: String): String {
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
  val slash = name.lastIndexOf("/")
  if (slash >= 0 && slash < name.length - 1) {
    name = name.substring(slash + 1)
  }
  var out = ""
  // Example: ../x/a:b?.txt keeps a:b?.txt after the last slash and becomes a_b_.txt; a name ending
  // in a slash keeps it, and it becomes an underscore.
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
  // Example: with a.txt taken the result is a_1.txt, archive.tar.gz gives archive.tar_1.gz, and
  // .hidden (dot at 0) gives .hidden_1. After 999 taken names the current time is used as suffix.
  if (lastDot > 0) {
    base = safeName.substring(0, lastDot)
    ext = safeName.substring(lastDot)
  }
  var i = 1
  while (i < 1000) {
    val cand = dirPath + "/" + base + "_" + i + ext
    if (!File(cand).exists()) {
      return cand
    }
    i++
  }
  return dirPath + "/" + base + "_" + System.currentTimeMillis() + ext
}

/**
 * Marks relPath cancelled so a late response is ignored, then finds the job under the current
 * session or else under any session. Without a job it deletes a paused download's file. With one,
 * a done ACK at the received offset tells the sender to stop, and abortDlJob closes and deletes
 * the partial file.
 */
fun cancelNativeDownload(relPath: String) {
  downloadTempByRel.remove(relPath)
  cancelledRelPaths[relPath] = "1"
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
    sendNativeAck(job.fileId, job.received, true, if (job.peerIp.length > 0) job.peerIp else peerSendIp(), if (job.peerPort > 0) job.peerPort else peerSendPort(), job.sessionId)
    jobsByFileId.remove(job.fileId)
  }
  abortDlJob(job)
}

// --- 原生文件下载 ---

fun pauseNativeDownload(relPath: String): String {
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
  if (job == null) return ""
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
  // Example: path /x/f.bin with 5000 of 9000 bytes received gives those three fields joined by the
  // separator.
  val ab = job.absPath
  if (ab.length > 0) {
    pausedAbsByRel[relPath] = ab
  }
  // 格式: absPath \u001e received \u001e size
  return ab + "\u001e" + job.received.toLong().toString() + "\u001e" + job.size.toLong().toString()
}

/**
 * Truncates the file to offset, clamped to 0 and its length, reopens it for append, and registers
 * a job without fileId that the next response fills in. Example: offset 6,000,000 on a
 * 5,000,000-byte file resumes at 5,000,000. The request asks from offset with no length.
 */
fun resumeNativeDownload(relPath: String, absPath: String, offset: Number): Boolean {
  var offset = offset
  if (!fpEnabled || !hasAesKey() || absPath.length == 0) return false
  cancelledRelPaths.remove(relPath)
  pausedAbsByRel.remove(relPath)
  try {
    val f = File(absPath)
    if (!f.isFile) return false
    val diskLen = f.length().toDouble()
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
    return sendFileMetaReq(relPath, preferredNsfChunkSize(peerSendIp()), offset, -1.0)
  } catch (_: Throwable) {
    return false
  }
}

/**
 * Closes and deletes the partial file; map entries are left to the caller.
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
  if (!fpRelay && !isLikelyLanPeerIp(peerIp)) return NSF_CHUNK_WAN_SAFE
  return NSF_CHUNK_DEFAULT
}

/**
 * Clamps to 1024..8192, with 0 or less meaning 8192, and to 1024 for a non-LAN peer without relay.
 * Example: 500 becomes 1024 and 20,000 becomes 8192.
 */
fun clampNsfChunkSize(requested: Number, peerIp: String): Number {
  var requested = requested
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

/**
 * Keeps the low 8 bits; 300 becomes 44.
 */
fun u8(v: Number): Byte {
  return v.toInt().toByte()
}

// ==================== 小工具函数 ====================

fun u8At(data: ByteArray, index: Int): Int {
  return ((data[index].toInt()) and 0xff)
}


/**
 * Copies start..endExclusive; a zero span gives an empty array.
 */
fun sliceBytes(src: ByteArray, start: Int, endExclusive: Int): ByteArray {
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

/**
 * Reads a signed 64-bit value; values at or above 2^63 come back negative.
 */
fun readU64Be(data: ByteArray, off: Int): Number {
  val bb = ByteBuffer.wrap(data, off, 8)
  bb.order(ByteOrder.BIG_ENDIAN)
  return bb.getLong().toDouble()
}

// 拼接两段字节，委托 concatBytes
fun concat2b(a: ByteArray, b: ByteArray): ByteArray {
  return concatBytes(a, b)
}

fun strToBytes(s: String): ByteArray {
	return s.toByteArray(utf8)
}

/**
 * Only the length and the four header bytes are checked; version and type are checked by
 * handleNsf1Packet.
 */
fun isNsf1(raw: ByteArray): Boolean {
	return raw.size >= 8
		&& u8At(raw, 0) == NSF_MAGIC0
		&& u8At(raw, 1) == NSF_MAGIC1
		&& u8At(raw, 2) == NSF_MAGIC2
		&& u8At(raw, 3) == NSF_MAGIC3
}

/**
 * Header: four header bytes, version, type, two zero bytes, session id length and bytes, device id
 * length and bytes, then the sealed payload. Each length is one byte, so ids are expected to be at
 * most 255 UTF-8 bytes. Example: session s1 and device d give a 13-byte header.
 */
fun buildNsf1Frame(type: Int, sealed: ByteArray, sessionId: String): ByteArray {
	val sidBytes = strToBytes(if (sessionId.isNotEmpty()) sessionId else fpSessionId)
	val devBytes = strToBytes(fpDeviceId)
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
 * Resolves the key for the session, or the fast-path session when empty, and does nothing without
 * one. Frames go to the relay listener in relay mode, else to the bound UDP socket, else to the
 * script send listener. Errors are swallowed, so callers cannot tell a frame was dropped.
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
 * Plain ack: id length byte, id bytes, 8-byte big-endian offset, and a flag byte of 1 for done.
 * Example: fileId f1 gives 12 bytes.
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
 * Plain chunk: same header as an ack with flag 1 for the last chunk, then the data.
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
 * Returns bytes as base64, clipped to the file end, or empty for a bad path, a non-positive length
 * or an offset at or past the end. Example: offset 900 and length 500 on a 1000-byte file return
 * 100 bytes.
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
 * Sends plain JSON as a sealed meta frame to the given address or the current peer.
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

/**
 * Empty data sends a chunk with no payload, such as a bare last marker.
 */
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

/**
 * Setting cancelled makes each pump exit at its next check; the entries are removed at once.
 */
fun cancelStreamShareUploads() {
	try {
		for (k in Collections.list(uploadsByFileId.keys())) {
			val u = uploadsByFileId[k] ?: continue
			if (u.streamRange) {
				u.cancelled = true
				uploadsByFileId.remove(k)
			}
		}
	} catch (e: Throwable) {
	}
}

/**
 * Cancels every upload, streamed or not.
 */
fun cancelAllShareUploads() {
	try {
		for (k in Collections.list(uploadsByFileId.keys())) {
			val u = uploadsByFileId[k]
			if (u != null) {
				u.cancelled = true
			}
		}
	} catch (e: Throwable) {
	}
	uploadsByFileId.clear()
}

/**
 * Registers an upload of startOffset..endExclusive and starts its pump. A new stream range upload
 * cancels earlier stream ones, so it replaces them. The chunk size is clamped for the destination.
 */
fun startShareUpload(fileId: String, absPath: String, startOffset: Number, endExclusive: Number, chunkSize: Number, toIp: String, toPort: Number, streamRange: Boolean): Boolean {
	if (!fpEnabled || !hasAesKey() || fileId.length == 0 || absPath.length == 0 || endExclusive <= startOffset) {
		return false
	}
	if (streamRange) {
		cancelStreamShareUploads()
	}
	val up = NativeUpload()
	up.fileId = fileId
	up.absPath = absPath
	up.sessionId = fpSessionId
	up.offset = startOffset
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

/**
 * pumping keeps one pump task per upload; it is cleared in finally so a later ack can start
 * another.
 */
fun scheduleUploadPump(up: NativeUpload) {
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
 * Relay mode uses a smaller window and burst, and a longer ack wait, than direct UDP.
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

/**
 * Sends chunks from the current offset while unacknowledged bytes stay under the window and the
 * round under the burst cap. Example: a 256 KiB window with 8192-byte chunks allows 32 chunks
 * outstanding. A read of nothing ends the round.
 */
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
		val isEnd = (up.offset + n) >= up.endExclusive
		val plain = encodeChunkPlain(up.fileId, up.offset, isEnd, dataBytes)
		sendNsf1(NSF_CHUNK, plain, up.toIp, up.toPort, up.sessionId)
		up.offset = up.offset + n
		sentThisRound++
	}
}

/**
 * Sends windows and waits for acks until everything is acknowledged or the upload is cancelled. A
 * wait ends early when the ack moves; a wait without progress rewinds to the acked offset and
 * resends.
 */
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
				// Stalled when outstanding bytes reach UPLOAD_SEND_WINDOW or every byte has been
				// sent.
				val stalled = (up.offset - up.acked) >= UPLOAD_SEND_WINDOW || up.offset >= up.endExclusive
				if (stalled) {
					val waitStartAck = up.acked
					val waitTotalMs = uploadAckWait()
					var waitedMs = 0
					while (waitedMs < waitTotalMs && up.acked <= waitStartAck && !up.cancelled) {
						Thread.sleep(10)
						waitedMs += 10
					}
					if (up.acked > waitStartAck) {
						ackStalls = 0
						continue
					}
					ackStalls += 1
					// Gives up after 81 consecutive waits with no progress, e.g. about 40.5 s at
					// 500 ms each.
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
	// Removed on every exit, including a failure to open the file.
	uploadsByFileId.remove(up.fileId)
}

/**
 * Acks only move forward; done or a full ack ends the upload. An ack beyond the send offset skips
 * ahead, and an idle upload gets a new pump.
 */
fun handleNativeUploadAck(up: NativeUpload, ackOffset: Number, done: Boolean) {
	if (ackOffset > up.acked) {
		up.acked = ackOffset
	}
	if (done || up.acked >= up.endExclusive) {
		up.cancelled = true
		uploadsByFileId.remove(up.fileId)
		return
	}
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

/**
 * Needs a peer address unless relay is on. offset is included only when positive and length only
 * when not negative. Example: offset -1 and length -1 ask for the whole file.
 */
fun sendFileMetaReq(relPath: String, chunkSize: Number, offset: Number, length: Number): Boolean {
	if (!fpEnabled || !hasAesKey()) {
		return false
	}
	val toIp = peerSendIp()
	val toPort = peerSendPort()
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
		if (length >= 0) {
			obj.put("length", (length + 0.0))
		}
		sendNativeMetaJson(obj, toIp, toPort)
		return true
	} catch (err: Throwable) {
		return false
	}
}

/**
 * Registers a job without fileId or file; the peer's response later opens the file through
 * prepareDownload, which reads the temp choice parked in downloadTempByRel.
 */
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

/**
 * Borrows the pull machinery for a meta-only pull (length 0) by swapping streamRelPath for the
 * call. nativePullRangeLocked requires rangeRunning, so with no range server the box is null and
 * the error reads probe timeout.
 */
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

/**
 * Traffic from the current session becomes the peer for later sends.
 */
fun syncPeerFromDatagram(fromIp: String, fromPort: Number) {
	if (fromIp.length == 0 || fromPort <= 0) return;
	fpPeerIp = fromIp;
	fpPeerPort = fromPort;
	lastDatagramPeerIp = fromIp;
	lastDatagramPeerPort = fromPort;
}

/**
 * Configured peer first, then the last peer seen in traffic.
 */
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

/**
 * Validates the header, picks the key by the frame's session id and decrypts. The peer is updated
 * from frames of the fast-path session or without session. A decryption failure returns false, so
 * the datagram falls through to the script listener. Chunks, acks and meta go to their handlers;
 * other types return false.
 */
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
	val devLen = u8At(raw, sidEnd);
	// Example: session length 2 and device length 1 put the ciphertext at offset 13.
	val ciStart = 9 + 1 + sidLen + devLen;
	if (ciStart > raw.size) return false;
	val ciphertext = sliceBytes(raw, ciStart, raw.size);
	val plain: ByteArray;
	try { plain = aesDecryptRawWithKey(ciphertext, key); } catch (e: Throwable) { return false; }
	if (type == NSF_CHUNK) return handleNsf1Chunk(plain, fromIp, fromPort);
	if (type == NSF_ACK) return handleNsf1Ack(plain);
	if (type == NSF_META) return handleNsf1Meta(bytesToUtf8(plain), fromIp, fromPort, sid);
	return false;
}

fun handleNsf1Ack(plain: ByteArray): Boolean {
	// Needs at least the id length byte, 8 offset bytes and the flag byte. Acks for native uploads
	// are handled here; others go to the ack listener on the main dispatcher.
	if (plain.size < 10) return false;
	val idLen = u8At(plain, 0);
	val pos = 1 + idLen;
	if (pos + 9 > plain.size) return false;
	val fileId = bytesToUtf8(sliceBytes(plain, 1, pos));
	val ackOffset = readU64Be(plain, pos);
	val flags = u8At(plain, pos + 8);
	val done = (flags and 1) != 0;
	val up = uploadsByFileId.get(fileId);
	if (up != null) { handleNativeUploadAck(up, ackOffset, done); return true; }
	val cb = fileAckCb;
	if (cb != null) {
		UTSAndroid.getDispatcher("main").async({ _ -> cb(fileId, ackOffset, done); });
	}
	return true;
}

/**
 * Holds chunks whose fileId no job knows yet, in arrival order, until prepareDownload or a
 * response assigns the id.
 */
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
		earlyChunksByFileId.put(fileId, list);
	}
	list.push(ec);
}

/**
 * Replays in arrival order; chunks that are ahead land in the job's pending map as usual.
 */
fun replayEarlyChunksForJob(job: DlJob) {
	if (job.fileId.length == 0) return;
	val list = earlyChunksByFileId.remove(job.fileId);
	if (list == null || numberEquals(list.length, 0)) return;
	for (i in 0 until list.length.toInt()) {
		val ec = list[i];
		handleNativeChunkBytes(job, ec.offset, ec.data, ec.last, ec.fromIp, ec.fromPort);
	}
}

/**
 * Range pulls take precedence over download jobs for the same fileId; unknown ids are buffered.
 */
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
		handleRangePullChunk(pull, chunkOffset, data, last, fromIp, fromPort);
		return true;
	}
	val job = jobsByFileId.get(fileId);
	if (job == null) {
		bufferEarlyChunk(fileId, chunkOffset, data, last, fromIp, fromPort);
		return true;
	}
	handleNativeChunkBytes(job, chunkOffset, data, last, fromIp, fromPort);
	return true;
}

/**
 * Acks at least every 32 KiB of progress unless forced or complete; a complete range also finishes
 * the pull successfully. Example: last ack at 0 and 20,000 received sends nothing; at 40,000 an
 * ack goes out.
 */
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

/**
 * Keeps a chunk ahead of receivedAbs unless it starts more than 512 KiB ahead or would push the
 * stored bytes over 512 KiB; a chunk whose offset is already stored is ignored.
 */
fun storeRangeOoo(pull: NativeRangePull, offset: Number, data: ByteArray, last: Boolean) {
	if (pull.fileId.length == 0) return;
	if (offset - pull.receivedAbs > RANGE_OOO_MAX_BYTES) return;
	if (pull.oooBytes + data.size > RANGE_OOO_MAX_BYTES) return;
	val fid = pull.fileId;
	var list = rangeOooByFileId.get(fid);
	if (list == null) {
		list = UTSArray<RangeOooChunk>();
		rangeOooByFileId.put(fid, list);
	}
	for (i in 0 until list.length.toInt()) {
		val ch = list[i];
		if (numberEquals(ch.offset, offset)) return;
	}
	val sc = RangeOooChunk();
	sc.offset = offset;
	sc.last = last;
	sc.data = data;
	list.push(sc);
	pull.oooBytes += data.size;
}

/**
 * Repeatedly moves the stored chunk starting exactly at receivedAbs into the buffer, so a run of
 * stored chunks joins in one call.
 */
fun flushRangeOoo(pull: NativeRangePull) {
	if (pull.fileId.length == 0) return;
	while (true) {
		val arr = rangeOooByFileId.get(pull.fileId);
		if (arr == null) return;
		var found = -1;
		for (i in 0 until arr.length.toInt()) {
			val ch = arr[i];
			if (numberEquals(ch.offset, pull.receivedAbs)) { found = i; break; }
		}
		if (found < 0) return;
		val ch = arr[found];
		val next = UTSArray<RangeOooChunk>();
		for (j in 0 until arr.length.toInt()) {
			if (j != found) next.push(arr[j]);
		}
		if (next.length.toInt() == 0) rangeOooByFileId.remove(pull.fileId)
		else rangeOooByFileId.put(pull.fileId, next);
		pull.oooBytes -= ch.data.size;
		if (pull.oooBytes < 0.0) pull.oooBytes = 0.0;
		appendRangeBytes(pull, ch.data);
	}
}

/**
 * Old chunks and chunks ahead both trigger an immediate ack of receivedAbs, telling the sender
 * where the receiver stands; in-order data is appended, the stored chunks drained, and the ack
 * forced once the range is complete or the chunk is last.
 */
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

/**
 * Idempotent: the first call records the outcome, unregisters the pull from all maps and stores a
 * reply box under reqId for the waiting puller; data is attached only on success.
 */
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
	if (ok) box.data = pull.buf.toByteArray() else box.data = null;
	box.fileSize = pull.fileSize;
	box.fileName = pull.fileName;
	if (pull.reqId.length > 0) rangeReplies.put(pull.reqId, box);
}

// Incoming meta messages and the native range pull state machine of the NAT share download pipeline.
fun handleNsf1Meta(jsonText: String, fromIp: String, fromPort: Number, sessionId: String): Boolean {
	val s = sessionId;
	try {
		val j = JSONObject(jsonText);
		val op = j.optString("op", "");
		var relPath = j.optString("relPath", "");
		// CANCEL from the peer stops uploads: scope stream stops only streamed ranges.
		if (op == "CANCEL") {
			if (j.optString("scope", "") == "stream") {
				cancelStreamShareUploads();
			} else {
				cancelAllShareUploads();
			}
			return true;
		}
		// REQ asks for one of our files; the script side decides and answers.
		if (op == "REQ") {
			val metaReqCb = fileMetaReqCb;
			if (metaReqCb != null) {
				UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
					metaReqCb.invoke(jsonText, fromIp, fromPort)
				});
			}
			return true;
		}
		// ERR fails every pull for the relPath and reports the error with the sending session.
		if (op == "ERR") {
			var errText = j.optString("error", "下载失败");
			failPullsForRel(relPath, errText);
			val errSess = if (sessionId.length > 0) {
				s;
			} else {
				fpSessionId;
			}
			UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
				if (fileErrorCb != null) {
					fileErrorCb?.invoke(relPath, errText, errSess)
				}
			});
			return true;
		}
		if (op != "RESP") {
			return true;
		}
		// Responses for cancelled or paused downloads are dropped.
		if (cancelledRelPaths.containsKey(relPath)) {
			return true;
		}
		val fileId = j.optString("fileId", "");
		val fileName = j.optString("name", "download");
		val fileSize = j.optDouble("size", 0.0);
		val rmOffset = if (j.has("offset")) {
			j.optDouble("offset", 0.0);
		} else {
			-1.0;
		};
		val rmLen = if (j.has("length")) {
			j.optDouble("length", 0.0);
		} else {
			-1.0;
		};
		var pull: NativeRangePull? = null;
		// A response is matched to a pull by the exact key rebuilt from its echoed offset and
		// length, then to any pull of the same relPath still waiting for a fileId; the second
		// match covers re-requests after a stall.
		if (rmOffset >= 0 && rmLen >= 0) {
			val pullKey = rangePullKey(relPath, rmOffset, rmLen);
			pull = rangePullsByKey.get(pullKey);
		}
		if (pull == null) {
			val pullKeys = Collections.list(rangePullsByKey.keys());
			var ki = 0;
			while(ki < pullKeys.size){
				val pk = pullKeys.get(ki);
				val p = rangePullsByKey.get(pk);
				if (p != null && p.relPath == relPath && p.fileId.length == 0) {
					pull = p;
					break;
				}
				ki++;
			}
		}
		if (pull != null) {
			pull.fileId = fileId;
			pull.fileSize = fileSize;
			pull.fileName = fileName;
			if (sessionId.length > 0) {
				pull.sessionId = s;
			}
			if (fromIp.length > 0 && fromPort > 0) {
				pull.peerIp = fromIp;
				pull.peerPort = fromPort;
			}
			if (fileId.length > 0) {
				rangePullsByFileId.put(fileId, pull);
			}
			// A meta-only pull (length 0) completes on the response alone.
			if (pull.metaOnly || pull.rangeLength <= 0) {
				finishRangePull(pull, true, "");
			}
			return true;
		}
		val ssess = if (sessionId.length > 0) {
			s;
		} else {
			fpSessionId;
		};
		val job = jobsByRel.get(dlJobKey(ssess, relPath));
		val jobFb = if (job == null && ssess != fpSessionId) {
			jobsByRel.get(dlJobKey(fpSessionId, relPath));
		} else {
			job;
		};
		val jobActive = jobFb != null && !jobFb.cancelled;
		// A partial range (anything but offset 0 with the full size) with no active job is
		// answered with a done ACK so the sender stops. Example: offset 0 with length equal to
		// size describes the whole file and is not treated this way.
		val isRangeMetaExtra = rmOffset >= 0.0 && rmLen >= 0.0 && (rmOffset != 0.0 || rmLen != fileSize);
		if (!jobActive && isRangeMetaExtra) {
			if (fileId.length > 0) {
				try {
					val ackBuf = encodeAckPlain(fileId, rmOffset, true);
					sendNsf1(NSF_ACK, ackBuf, fromIp, fromPort, if (sessionId.length > 0) {
						s;
					} else {
						fpSessionId;
					});
				} catch (ackErr: Throwable) {
				}
			}
			return true;
		}
		if (jobFb != null && !jobFb.cancelled) {
			// Job without a file, as left by startNativeDownload: prepareDownload opens the file
			// and registers a fresh job, taking session and peer from an old job under the
			// fast-path session key.
			if (jobFb.fos == null) {
				val prep = prepareDownload(relPath, fileId, fileSize, fileName, false);
				if (!prep.ok) {
					UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
						if (fileErrorCb != null) {
							fileErrorCb?.invoke(relPath, prep.error, ssess)
						}
					});
					return true;
				}
				val jj = jobsByRel.get(dlJobKey(fpSessionId, relPath));
				if (jj != null && fromIp.length > 0 && fromPort > 0) {
					jj.peerIp = fromIp;
					jj.peerPort = fromPort;
				}
				postFileMetaResp(jsonText, fromIp, fromPort);
				flushAllPendingDownloadAcks();
				return true;
			}
			if (ssess.length > 0) {
				jobFb.sessionId = ssess;
			}
			if (fromIp.length > 0 && fromPort > 0) {
				jobFb.peerIp = fromIp;
				jobFb.peerPort = fromPort;
			}
			// Job with an open file, as after a resume: it is rebound to the new fileId, and early
			// chunks for that id are replayed.
			if (fileId.length > 0) {
				if (jobFb.fileId.length > 0 && jobFb.fileId != fileId) {
					jobsByFileId.remove(jobFb.fileId);
				}
				if (jobFb.fileId != fileId || jobsByFileId.get(fileId) == null) {
					jobFb.fileId = fileId;
					jobFb.size = fileSize;
					jobsByFileId.put(fileId, jobFb);
					replayEarlyChunksForJob(jobFb);
				}
			}
			postFileMetaResp(jsonText, fromIp, fromPort);
			flushAllPendingDownloadAcks();
			return true;
		}
		// No job at all: a download is prepared on the fly.
		val prep2 = prepareDownload(relPath, fileId, fileSize, fileName, false);
		if (!prep2.ok) {
			UTSAndroid.getDispatcher("main").async(fun(_: Any?): Unit {
				if (fileErrorCb != null) {
					fileErrorCb?.invoke(relPath, prep2.error, ssess)
				}
			});
			return true;
		}
		val job2 = jobsByRel.get(dlJobKey(ssess, relPath));
		if (job2 != null) {
			if (ssess.length > 0) {
				job2.sessionId = ssess;
			}
			if (fromIp.length > 0 && fromPort > 0) {
				job2.peerIp = fromIp;
				job2.peerPort = fromPort;
			}
		}
		postFileMetaResp(jsonText, fromIp, fromPort);
		flushAllPendingDownloadAcks();
	}
	catch (metaErr: Throwable) {
		return false;
	}
	return true;
}
/**
 * Fails every pull for rel; finishRangePull ignores ones already done.
 */
fun failPullsForRel(rel: String, err: String): Unit {
	val keys = Collections.list(rangePullsByKey.keys());
	var i = 0;
	while(i < keys.size){
		val k = keys.get(i);
		val p = rangePullsByKey.get(k);
		if (p != null && p.relPath == rel) {
			finishRangePull(p, false, err);
		}
		i++;
	}
}
/**
 * Waits up to 180 s, polling every 15 ms, for the single pull slot; on timeout it returns a failed
 * box rather than null. The slot is released in finally.
 */
fun nativePullRange(offset: Number, length: Number): RangeReplyBox? {
	var acquired = false;
	try {
		val deadline = System.currentTimeMillis() + RANGE_WAIT_MS;
		while(true){
			if (streamPullSlots.tryAcquire()) {
				acquired = true;
				break;
			}
			if (System.currentTimeMillis() >= deadline) {
				break;
			}
			try {
				Thread.sleep(15);
			}
			catch (sleepSlotErr: Throwable) {
			}
		}
	}
	catch (slotErr: Throwable) {
	}
	if (!acquired) {
		val timeoutBox = RangeReplyBox();
		timeoutBox.done = true;
		timeoutBox.ok = false;
		timeoutBox.error = "pull slot timeout";
		return timeoutBox;
	}
	try {
		return nativePullRangeLocked(offset, length);
	}
	finally {
		streamPullSlots.release();
	}
}
/**
 * Registers a pull and sends its meta request under nativeRangeLock, then polls every 15 ms for
 * the reply. Without a fileId the request is resent at 6 s and fails at 12 s. With data flowing, 3
 * s of silence closes the stuck transfer and re-requests the rest once; 8 s without data after
 * that fails. A server stop or a pipe generation change ends the wait.
 */
fun nativePullRangeLocked(offset: Number, length: Number): RangeReplyBox? {
	var reqId = "";
	var pipeGen = 0;
	lateinit var pull: NativeRangePull;
	nativeRangeLock.lock();
	try {
		// Returns null, not a failed box, when there is no stream relPath, fast path, key or
		// running server.
		if (streamRelPath.length == 0 || !fpEnabled || !hasAesKey() || !rangeRunning) {
			return null;
		}
		reqId = "r" + rangeSeq.getAndIncrement();
		val p = NativeRangePull();
		p.relPath = streamRelPath;
		p.sessionId = fpSessionId;
		p.peerIp = peerSendIp();
		p.peerPort = peerSendPort();
		p.rangeStart = offset;
		p.rangeLength = length;
		p.receivedAbs = offset;
		p.lastAckAbs = offset;
		p.metaOnly = length <= 0;
		p.reqId = reqId;
		p.key = rangePullKey(streamRelPath, offset, length);
		rangePullsByKey.put(p.key, p);
		pull = p;
		if (!sendFileMetaReq(streamRelPath, preferredNsfChunkSize(peerSendIp()), offset, length)) {
			finishRangePull(p, false, "send META failed");
			// finishRangePull has just stored the failure box under reqId.
			return rangeReplies.remove(reqId);
		}
	}
	finally {
		nativeRangeLock.unlock();
	}
	pipeGen = streamPipeGen;
	// The meta-only wait is capped at 15 s; a data range gets 180 s in total.
	val deadlineMs = System.currentTimeMillis() + (if (pull.metaOnly) {
		15000;
	} else RANGE_WAIT_MS);
	var lastRecvSnapshot: Number = pull.receivedAbs;
	var lastRecvTs = System.currentTimeMillis();
	var stallChunkStart: Number = 0;
	var metaResent = false;
	var dataReqResent = false;
	var phaseDeadlineMs = System.currentTimeMillis() + RANGE_META_WAIT_MS;
	while(true){
		val hit = rangeReplies.remove(reqId);
		if (hit != null && hit.done) {
			return hit;
		}
		// A server stop or a newer pipe generation abandons this pull.
		if (!rangeRunning || pull.done || streamPipeGen != pipeGen) {
			if (!pull.done) {
				finishRangePull(pull, false, "range server stopped");
			}
			break;
		}
		val now = System.currentTimeMillis();
		// Any progress resets the stall clock and allows another re-request.
		if (pull.receivedAbs > lastRecvSnapshot) {
			lastRecvSnapshot = pull.receivedAbs;
			lastRecvTs = now;
			stallChunkStart = 0;
			dataReqResent = false;
		}
		if (pull.fileId.length == 0) {
			// The request is sent once more 6 s before the meta deadline, 6 s after it opens.
			if (!metaResent && now >= phaseDeadlineMs - 6000) {
				sendFileMetaReq(streamRelPath, preferredNsfChunkSize(peerSendIp()), pull.rangeStart, pull.rangeLength);
				metaResent = true;
			}
			if (now >= phaseDeadlineMs) {
				finishRangePull(pull, false, "META timeout");
				break;
			}
		}
		else {
			val rangeEnd = pull.rangeStart + pull.rangeLength;
			if (pull.receivedAbs < rangeEnd) {
				val dataIdleMs = now - lastRecvTs;
				if (stallChunkStart <= 0 && dataIdleMs >= RANGE_DATA_STALL_REMETA_MS) {
					stallChunkStart = now;
				}
				if (!dataReqResent && dataIdleMs >= RANGE_DATA_STALL_REMETA_MS) {
					// Close the stuck transfer with a final ACK, then request the remaining bytes again.
					val resumeAbs = pull.receivedAbs;
					val remaining = rangeEnd - resumeAbs;
					try {
						sendNsf1(NSF_ACK, encodeAckPlain(pull.fileId, pull.receivedAbs, true), if (pull.peerIp.length > 0) {
							pull.peerIp;
						} else peerSendIp(), if (pull.peerPort > 0) {
							pull.peerPort;
						} else peerSendPort(), pull.sessionId);
					}
					catch (ackErr: Throwable) {
					}
					// Clearing fileId returns the loop to the meta phase with a fresh 12 s
					// deadline.
					rangePullsByFileId.remove(pull.fileId);
					pull.fileId = "";
					stallChunkStart = 0;
					phaseDeadlineMs = now + RANGE_META_WAIT_MS;
					if (remaining > 0) {
						sendFileMetaReq(streamRelPath, preferredNsfChunkSize(peerSendIp()), resumeAbs, remaining);
					}
					lastRecvTs = now;
					metaResent = false;
					// Only one re-request until data moves again; after that, 8 s without
					// progress fails the pull.
					dataReqResent = true;
				}
				else if (dataIdleMs >= RANGE_DATA_STALL_MS) {
					finishRangePull(pull, false, "DATA stall");
					break;
				}
			}
		}
		if (now >= deadlineMs) {
			break;
		}
		try {
			Thread.sleep(15);
		}
		catch (spinErr: Throwable) {
		}
	}
	// When the overall deadline passes, the pull fails with range timeout.
	if (!pull.done) {
		finishRangePull(pull, false, "range timeout");
	}
	// Normally the box finishRangePull stored; the fallbacks below rebuild one from the pull when
	// none is found.
	var finalHit = rangeReplies.remove(reqId);
	if (finalHit != null) {
		return finalHit;
	}
	if (pull.ok) {
		val rb = RangeReplyBox();
		rb.done = true;
		rb.ok = true;
		rb.error = "";
		rb.data = pull.buf.toByteArray();
		rb.fileSize = pull.fileSize;
		rb.fileName = pull.fileName;
		return rb;
	}
	finalHit = RangeReplyBox();
	finalHit.done = true;
	finalHit.ok = false;
	finalHit.error = if (pull.error.length > 0) {
		pull.error;
	} else "range aborted";
	finalHit.data = null;
	finalHit.fileSize = pull.fileSize;
	finalHit.fileName = pull.fileName;
	return finalHit;
}

// ── FastPath 下行 ──

fun tryHandleDatagramRaw(raw: ByteArray, fromIp: String, fromPort: Number): Boolean {
	if (!fpEnabled || !hasAesKey()) return false;
	try {
		if (isNsf1(raw)) return handleNsf1Packet(raw, fromIp, fromPort);
		val text = bytesToUtf8(raw);
		if (text.indexOf("FILE_CHUNK") < 0) return false;
		val root = JSONObject(text);
		if (root.optString("type", "") != "FILE_CHUNK") return false;
		val sessionId = root.optString("sessionId", "");
		// A sessionId with no key leaves the packet to the script side.
		if (sessionId.length > 0 && resolveAesKey(sessionId) == null) return false;
		if (!root.optBoolean("enc", false)) return false;
		val payload = root.optString("payload", "");
		if (payload.length == 0) return false;
		val plain = aesDecryptUtf8(payload);
		val inner = JSONObject(plain);
		val fileId = inner.optString("fileId", "");
		val job = jobsByFileId[fileId] ?: return true;
		handleNativeChunk(job, inner, fromIp, fromPort);
		return true;
	} catch (_: Throwable) {
		return false;
	}
}

/**
 * Script entry for datagrams it received itself; bad base64 returns false.
 */
fun tryHandleDatagramB64(dataB64: String, fromIp: String, fromPort: Number): Boolean {
	try {
		val raw = Base64.decode(dataB64, B64_NO_WRAP);
		return tryHandleDatagramRaw(raw, fromIp, fromPort);
	} catch (_: Throwable) {
		return false;
	}
}

/**
 * Feeds a chunk the script has already decrypted; it carries no last flag, so completion relies on
 * the known size.
 */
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
	// Missing data means an empty chunk; a missing offset means 0.
	val dataB64 = inner.optString("data", "");
	val offset = inner.optDouble("offset", 0.0);
	var payload = ByteArray(0);
	if (dataB64.length > 0) payload = Base64.decode(dataB64, B64_NO_WRAP);
	handleNativeChunkBytes(job, offset, payload, inner.optBoolean("last", false), fromIp, fromPort)
}

/**
 * Only marks an ack as pending; flushPendingDownloadAcks sends it. The done flag is set once the
 * job has reached its size.
 */
fun maybeSendAck(job: DlJob, force: Boolean) {
	job.ackPending = true;
	val isDone = job.size > 0 && job.received >= job.size;
	if (force || isDone) {
		if (isDone) job.ackDone = true
	}
}

/**
 * Sends one ACK per job with a pending mark, at the job's received offset, to the job's peer or
 * the given address, then clears the marks.
 */
fun flushPendingDownloadAcks(fromIp: String, fromPort: Number) {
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

/**
 * Applies one chunk to a download. Cancelled jobs and old offsets only re-ack. A chunk ahead is
 * kept in pending when it fits the known size and is new, and the current position is re-acked. An
 * in-order chunk is written, followed by pending chunks that now line up. Example: with a known
 * size and received 8192, an 8192-byte chunk at 16,384 is parked; the chunk at 8192 then writes
 * both, leaving received at 24,576.
 */
fun handleNativeChunkBytes(job: DlJob, offset: Number, data: ByteArray, last: Boolean, fromIp: String, fromPort: Number) {
	if (fromIp.length > 0 && fromPort > 0) {
		job.peerIp = fromIp;
		job.peerPort = fromPort;
	}
	if (job.cancelled) {
		maybeSendAck(job, true);
		flushPendingDownloadAcks(fromIp, fromPort);
		return;
	}
	if (offset < job.received) {
		maybeSendAck(job, true);
		flushPendingDownloadAcks(fromIp, fromPort);
		return;
	}
	if (!numberEquals(offset, job.received)) {
		if (offset > job.received) {
			if (job.size > 0 && offset + data.size <= job.size) {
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
				// A write failure reports write fail and cancels the download, which deletes the
				// file and tells the sender to stop.
				val relPath = job.relPath;
				val sessionId = job.sessionId;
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
		cur = job.pending.remove(nextKey)
	} while (cur != null);
	// The last flag alone ends the job even below the size; finishNativeJob then reports an error.
	val isDone = last || job.size > 0 && job.received >= job.size;
	maybeSendAck(job, isDone);
	maybeFlushDownloadAck(job, fromIp, fromPort, isDone);
	emitFileProgress(job);
	if (isDone) finishNativeJob(job)
}

/**
 * Bytes held in pending, used to keep the total within the file size.
 */
private fun pendingBytes(job: DlJob): Int {
	var total = 0;
	for (v in job.pending.values) total += v.size;
	return total
}

/**
 * Closes the file and unregisters the job; success needs a path and the full size, or no known
 * size, otherwise the error listener is told.
 */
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
	jobsByRel.remove(dlJobKey(job.sessionId, job.relPath));
	if (job.fileId.length > 0) jobsByFileId.remove(job.fileId)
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
	// At most one progress event per 200 ms, plus one when the size is reached; values are copied
	// before dispatch.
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

fun trimBaseUrl(url: String): String {
	// Example: a base ending in two slashes loses both.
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
	// The read timeout is the server wait plus 15 s so a held poll is not cut. Success needs a 2xx
	// status and code 0 in the JSON; a data array passes through, other non-null data is wrapped
	// in brackets, and missing data gives an empty array.
	val url = baseUrl + "/api/signal/poll?waitMs=" + waitMs;
	var conn: HttpURLConnection? = null;
	try {
		val u = URL(url);
		conn = u.openConnection() as HttpURLConnection;
		conn.requestMethod = "GET";
		conn.setRequestProperty("Accept", "application/json");
		if (token.length > 0) conn.setRequestProperty("Authorization", "Bearer " + token);
		conn.connectTimeout = 15000;
		conn.readTimeout = waitMs + 15000;
		val code = conn.responseCode;
		val text = readHttpBody(conn);
		if (code < 200 || code >= 300) {
			var err = "HTTP " + code;
			if (text.length > 0 && text.length < 300) err = err + " " + text;
			return SignalPollOnceResult(false, "[]", err);
		}
		if (text.trim().length == 0) {
			return SignalPollOnceResult(false, "[]", "空响应");
		}
		val root = JSONObject(text);
		val c = root.optInt("code", -1);
		if (c != 0) {
			return SignalPollOnceResult(false, "[]", root.optString("message", "api error"));
		}
		val data = root.opt("data");
		var arr = "[]";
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

fun deliverSignalBatchToJs(eventsJson: String) {
    // The listener is read when the task runs on the main dispatcher, so a newer registration
    // receives the batch.
    UTSAndroid.getDispatcher("main").async {
        signalPollBatchCb?.invoke(eventsJson)
    }
}

fun deliverSignalErrorToJs(error: String) {
    UTSAndroid.getDispatcher("main").async {
        signalPollErrorCb?.invoke(error)
    }
}

/**
 * Polls back to back while this generation is current, the loop is running and both URL and token
 * are set; after an error it reports it and waits 1.5 s.
 */
fun signalPollLoop(gen: Int) {
    while (gen == signalPollGen && signalPollRunning && signalBaseUrl.isNotEmpty() && signalToken.isNotEmpty()) {
        val r = signalPollOnce(signalBaseUrl, signalToken, signalWaitMs)
        if (gen != signalPollGen || !signalPollRunning) break
        if (r.ok) {
            deliverSignalBatchToJs(r.eventsJson)
        } else {
            deliverSignalErrorToJs(r.error)
            try {
                Thread.sleep(1500)
            } catch (_: Throwable) {
            }
        }
    }
}

/**
 * 配置 signal 长轮询（baseUrl + token）。
 * @param baseUrl signal 根地址
 */
fun configureSignalPoll(baseUrl: String, token: String) {
    signalBaseUrl = trimBaseUrl(baseUrl)
    signalToken = token
}

/**
 * 启动原生长轮询线程；事件经 onSignalPollBatch 回到 JS 分发层。
 * @param waitMs 单次服务器等待上限（毫秒，限制在 0..30000）
 */
fun startSignalPoll(waitMs: Number) {
    var w = waitMs.toInt()
    if (w < 0) { w = 0 }
    signalWaitMs = if (w > 30000) { 30000 } else { w }
    // Bumping the generation makes an older loop exit once its current poll returns. Example:
    // 45,000 becomes 30,000 and -5 becomes 0.
    signalPollGen += 1
    val g = signalPollGen
    signalPollRunning = true
    UTSAndroid.getDispatcher("io").async {
        signalPollLoop(g)
    }
}

/** 停止长轮询（递增 gen，线程退出） */
fun stopSignalPoll() {
    signalPollGen += 1
    signalPollRunning = false
}

fun onSignalPollBatch(callback: (eventsJson: String) -> Unit) {
    signalPollBatchCb = callback
}

fun onSignalPollError(callback: (error: String) -> Unit) {
    signalPollErrorCb = callback
}

fun setKeepAlivePeer(sessionId: String, deviceId: String, ip: String, port: Number) {
    // Ignored without session, address or positive port; a later call for the session replaces the
    // entry.
    if (sessionId.isEmpty() || ip.isEmpty() || port <= 0) return
    val m = JSONObject()
    m.put("deviceId", deviceId)
    m.put("ip", ip)
    m.put("port", port + 0.0)
    keepPeers[sessionId] = m.toString()
}

fun clearKeepAlivePeer(sessionId: String) {
    // An empty session id clears every peer.
    if (sessionId.isEmpty()) {
        keepPeers.clear()
    } else {
        keepPeers.remove(sessionId)
    }
}

/**
 * Needs a bound socket; each peer gets a HEARTBEAT JSON whose payload is ping sealed with that
 * session's key. Peers without a key or with bad entries are skipped.
 */
fun sendKeepPings() {
    val s = udpSocket ?: return
    for (sid in Collections.list(keepPeers.keys())) {
        val raw = keepPeers[sid]
        if (raw.isNullOrEmpty()) continue
        try {
            val m = JSONObject(raw)
            val ip = m.optString("ip", "")
            val did = m.optString("deviceId", "")
            val port = m.optDouble("port", 0.0).toInt()
            if (ip.isEmpty() || port <= 0) continue
            val key = resolveAesKey(sid) ?: continue
            val pt = "ping".toByteArray(utf8)
            val pack = aesEncryptRawWithKey(pt, key)
            val payload = Base64.encodeToString(pack, B64_NO_WRAP)
            val inner = JSONObject()
            inner.put("v", 1.0)
            inner.put("type", "HEARTBEAT")
            inner.put("sessionId", sid)
            inner.put("deviceId", did)
            inner.put("enc", true)
            inner.put("payload", payload)
            val bytes = inner.toString().toByteArray(utf8)
            s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), port))
        } catch (_: Throwable) {
        }
    }
}

fun postDeviceHeartbeat() {
    if (signalBaseUrl.isEmpty() || signalToken.isEmpty()) return
    var c: HttpURLConnection? = null
    try {
        c = URL("$signalBaseUrl/api/devices/heartbeat").openConnection() as HttpURLConnection
        c.apply {
            requestMethod = "POST"
            setRequestProperty("Authorization", "Bearer $signalToken")
            setRequestProperty("Content-Type", "application/json")
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            outputStream.write("{}".toByteArray(utf8))
        }
        // Reading responseCode makes the POST complete; its value and any failure are ignored.
        c.responseCode
    } catch (_: Throwable) {
    } finally {
        try {
            c?.disconnect()
        } catch (_: Throwable) {
        }
    }
}

/**
 * Both locks are created once and not reference counted, so one release frees them; acquiring is
 * skipped while held, and the wake lock has no timeout.
 */
fun acquireLinkLocks() {
    val app: Context = UTSAndroid.getAppContext() ?: return
    try {
        if (linkWake == null) {
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            linkWake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "natshare:link")
            linkWake?.setReferenceCounted(false)
        }
        if (!(linkWake?.isHeld ?: true)) linkWake?.acquire()
    } catch (_: Throwable) {
    }
    try {
        if (linkWifi == null) {
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            linkWifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "natshare:wifi")
            linkWifi?.setReferenceCounted(false)
        }
        if (!(linkWifi?.isHeld ?: true)) linkWifi?.acquire()
    } catch (_: Throwable) {
    }
}

fun releaseLinkLocks() {
    try {
        if (linkWake?.isHeld ?: false) linkWake?.release()
    } catch (_: Throwable) {
    }
    try {
        if (linkWifi?.isHeld ?: false) linkWifi?.release()
    } catch (_: Throwable) {
    }
}

/**
 * Runs at most one keep-alive loop: pings and a heartbeat every 5 s while linkHeld. If the link is
 * turned off and on within one sleep, the old loop sees linkHeld again and carries on, since
 * keepLoopOn is still set.
 */
fun ensureKeepLoop() {
    if (keepLoopOn) return
    keepLoopOn = true
    keepGen += 1
    val g = keepGen
    UTSAndroid.getDispatcher("io").async {
        while (g == keepGen && linkHeld) {
            try {
                sendKeepPings()
                postDeviceHeartbeat()
            } catch (_: Throwable) {
            }
            try { Thread.sleep(5000) } catch (_: Throwable) {}
        }
        if (g == keepGen) keepLoopOn = false
    }
}

/**
 * 保持链路：原生唤醒锁 + Wi‑Fi 高性能锁 + 链路服务 + 5s UDP/心跳保活。
 */
fun setLinkAwake(on: Boolean) {
    if (on) {
        linkHeld = true
        acquireLinkLocks()
        ensureKeepLoop()
        startLinkService()
        // One round at once, which matters when a loop was already running and is mid-sleep.
        UTSAndroid.getDispatcher("io").async {
            try {
                sendKeepPings()
                postDeviceHeartbeat()
            } catch (_: Throwable) {
            }
        }
    } else {
        // The keep-alive loop ends after its current sleep; the service stops and the locks are
        // released.
        linkHeld = false
        stopLinkService()
        releaseLinkLocks()
    }
}

// ====================== 通知 ======================

fun showChatNotice(title: String, body: String) {
    postChatNotice(title, body)
}

fun clearChatNotices() {
    dropChatNotices()
}

// ====================== UDP 收发 ======================

fun getLocalIpByJs(): String {
    return getLocalIp()
}

fun isUdpBoundByJs(): Boolean {
    return isUdpBound()
}

/**
 * Binding failures throw through to the caller.
 */
fun bindUdpByJs(port: Number): UdpBindResult {
    return bindUdp(port)
}

fun sendUdpB64ByJs(ip: String, port: Number, dataB64: String) {
    sendUdpB64(ip, port, dataB64)
}

fun sendUdpByJs(ip: String, port: Number, data: UTSArray<Number>) {
    sendUdp(ip, port, data)
}

/** 首次调用时把 JS 回调包装为原生函数并缓存在 fnJS 上 */
fun onUdpByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(packet: UdpPacket) {
            callback.invoke(packet)
        }
    }
    onUdp(callback.fnJS as (packet: UdpPacket) -> Unit)
}

fun closeUdpByJs() {
    closeUdp()
}

// ====================== 进程级 AES ======================

fun isNativeDataReadyByJs(): Boolean {
    return isNativeDataReady()
}

fun hasAesKeyByJs(): Boolean {
    return hasAesKey()
}

fun clearAesKeyByJs() {
    clearAesKey()
}

/**
 * True only when the key passed the checks in setAesKey.
 */
fun setAesKeyByJs(keyBytes: UTSArray<Number>, sessionId: String): Boolean {
    return setAesKey(keyBytes, sessionId)
}

fun aesSelfTestByJs(): Boolean {
    return aesSelfTest()
}

fun aesEncryptUtf8ByJs(plain: String): String {
    return aesEncryptUtf8(plain)
}

fun aesDecryptUtf8ByJs(packedB64: String): String {
    return aesDecryptUtf8(packedB64)
}

fun aesEncryptB64ByJs(plainB64: String): String {
    return aesEncryptB64(plainB64)
}

fun aesDecryptB64ByJs(packedB64: String): String {
    return aesDecryptB64(packedB64)
}

// ====================== 文件写入 / Range HTTP 服务器 ======================

fun openWriterByJs(absPath: String): WriterOpenResult {
    return openWriter(absPath)
}

fun appendWriterB64ByJs(writerId: String, dataB64: String): Number {
    return appendWriterB64(writerId, dataB64)
}

fun closeWriterByJs(writerId: String) {
    closeWriter(writerId)
}

fun abortWriterByJs(writerId: String) {
    abortWriter(writerId)
}

/** 首次调用时把 JS 回调包装为原生函数并缓存在 fnJS 上 */
fun onRangeNeedByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(reqId: String, offset: Number, length: Number) {
            callback.invoke(reqId, offset, length)
        }
    }
    onRangeNeed(callback.fnJS as (reqId: String, offset: Number, length: Number) -> Unit)
}

fun startRangeServerByJs(fileSize: Number, mime: String, fileName: String, relPath: String): RangeServerStartResult {
    return startRangeServer(fileSize, mime, fileName, relPath)
}

fun abortPeerFileTransfersByJs() {
    abortPeerFileTransfers()
}

fun noteStreamSeekIntentByJs(tSec: Number, durationSec: Number) {
    noteStreamSeekIntent(tSec, durationSec)
}

// JS-facing wrappers that forward callbacks and calls to the native data layer,
// plus a readiness flag.
fun noteStreamSeekReadyByJs() {
    noteStreamSeekReady()
}
/** 清除当前「本地打开」临时扫尾 */
fun clearOpenPlayTempByJs() {
    clearOpenPlayTemp()
}
fun onStreamFileReadyByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(fileUrl: String){
            callback.invoke(fileUrl)
        }
    }
    onStreamFileReady(callback.fnJS as (fileUrl: String) -> Unit)
}
fun onStreamPreferLocalByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(fileUrl: String){
            callback.invoke(fileUrl)
        }
    }
    // onStreamPreferLocal keeps the callback; it is called on the main dispatcher with the local
    // stream file's URL once that file holds the whole stream.
    onStreamPreferLocal(callback.fnJS as (fileUrl: String) -> Unit)
}
fun stopRangeServerByJs() {
    stopRangeServer()
}
fun getStreamDurationByJs(): Number {
    return getStreamDuration()
}
fun getStreamContiguousEndByJs(): Number {
    return getStreamContiguousEnd()
}
fun getStreamDeliveredEndByJs(): Number {
    return getStreamDeliveredEnd()
}
/**
 * Script answer to an onRangeNeed request, matched by reqId.
 */
fun fulfillRangeB64ByJs(reqId: String, ok: Boolean, dataB64: String, error: String) {
    fulfillRangeB64(reqId, ok, dataB64, error)
}
fun onFileProgressByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(relPath: String, received: Number, size: Number, sessionId: String){
            callback.invoke(relPath, received, size, sessionId)
        }
    }
    onFileProgress(callback.fnJS as (relPath: String, received: Number, size: Number, sessionId: String) -> Unit)
}
fun onFileCompleteByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(relPath: String, absPath: String, sessionId: String){
            callback.invoke(relPath, absPath, sessionId)
        }
    }
    onFileComplete(callback.fnJS as (relPath: String, absPath: String, sessionId: String) -> Unit)
}
fun onFileErrorByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(relPath: String, error: String, sessionId: String){
            callback.invoke(relPath, error, sessionId)
        }
    }
    onFileError(callback.fnJS as (relPath: String, error: String, sessionId: String) -> Unit)
}
fun onFilePlaneSendUdpByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(ip: String, port: Number, dataB64: String){
            callback.invoke(ip, port, dataB64)
        }
    }
    onFilePlaneSendUdp(callback.fnJS as (ip: String, port: Number, dataB64: String) -> Unit)
}
fun onFilePlaneRelayByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(frameB64: String){
            callback.invoke(frameB64)
        }
    }
    onFilePlaneRelay(callback.fnJS as (frameB64: String) -> Unit)
}
fun setFilePlaneRelayByJs(enabled: Boolean) {
    setFilePlaneRelay(enabled)
}
fun onFileMetaReqByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(jsonText: String, fromIp: String, fromPort: Number){
            callback.invoke(jsonText, fromIp, fromPort)
        }
    }
    onFileMetaReq(callback.fnJS as (jsonText: String, fromIp: String, fromPort: Number) -> Unit)
}
fun onFileMetaRespByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(jsonText: String, fromIp: String, fromPort: Number){
            callback.invoke(jsonText, fromIp, fromPort)
        }
    }
    onFileMetaResp(callback.fnJS as (jsonText: String, fromIp: String, fromPort: Number) -> Unit)
}
fun onFileAckByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(fileId: String, ackOffset: Number, done: Boolean){
            callback.invoke(fileId, ackOffset, done)
        }
    }
    onFileAck(callback.fnJS as (fileId: String, ackOffset: Number, done: Boolean) -> Unit)
}
fun updateFileFastPathPeerByJs(peerIp: String, peerPort: Number) {
    updateFileFastPathPeer(peerIp, peerPort)
}
fun enableFileFastPathByJs(sessionId: String, deviceId: String, peerIp: String, peerPort: Number) {
    enableFileFastPath(sessionId, deviceId, peerIp, peerPort)
}
fun disableFileFastPathByJs() {
    disableFileFastPath()
}
fun isFileFastPathEnabledByJs(): Boolean {
    return isFileFastPathEnabled()
}
fun prepareDownloadByJs(relPath: String, fileId: String, size: Number, fileName: String, useTemp: Boolean): PrepareDownloadResult {
    return prepareDownload(relPath, fileId, size, fileName, useTemp)
}
fun resolveTempOpenDirByJs(): String {
    return resolveTempOpenDir()
}
fun resolvePublicDownloadDirByJs(): String {
    return resolvePublicDownloadDir()
}
fun cancelNativeDownloadByJs(relPath: String) {
    cancelNativeDownload(relPath)
}
/**
 * Returns the separator-joined path, received and size, or empty when nothing was downloading.
 */
fun pauseNativeDownloadByJs(relPath: String): String {
    return pauseNativeDownload(relPath)
}
fun resumeNativeDownloadByJs(relPath: String, absPath: String, offset: Number): Boolean {
    return resumeNativeDownload(relPath, absPath, offset)
}
fun readFileSliceB64ByJs(absPath: String, offset: Number, length: Number): String {
    return readFileSliceB64(absPath, offset, length)
}
fun sendNsf1MetaJsonByJs(jsonText: String, toIp: String, toPort: Number): Boolean {
    return sendNsf1MetaJson(jsonText, toIp, toPort)
}
fun sendNsf1ChunkB64ByJs(fileId: String, offset: Number, last: Boolean, dataB64: String, toIp: String, toPort: Number): Boolean {
    return sendNsf1ChunkB64(fileId, offset, last, dataB64, toIp, toPort)
}
fun startShareUploadByJs(fileId: String, absPath: String, startOffset: Number, endExclusive: Number, chunkSize: Number, toIp: String, toPort: Number, streamRange: Boolean): Boolean {
    return startShareUpload(fileId, absPath, startOffset, endExclusive, chunkSize, toIp, toPort, streamRange)
}
fun cancelShareUploadsByJs() {
    cancelShareUploads()
}
fun probeLocalFileByJs(absPath: String): FileMetaProbeResult {
    return probeLocalFile(absPath)
}
fun sendFileMetaReqByJs(relPath: String, chunkSize: Number, offset: Number, length: Number): Boolean {
    return sendFileMetaReq(relPath, chunkSize, offset, length)
}
fun startNativeDownloadByJs(relPath: String, fileName: String, useTemp: Boolean): Boolean {
    return startNativeDownload(relPath, fileName, useTemp)
}
fun probeFileMetaByJs(relPath: String): FileMetaProbeResult {
    return probeFileMeta(relPath)
}
/**
 * Lets the script hand over datagrams it received itself; false means the packet is not fast-path
 * traffic.
 */
fun tryHandleDatagramB64ByJs(dataB64: String, fromIp: String, fromPort: Number): Boolean {
    return tryHandleDatagramB64(dataB64, fromIp, fromPort)
}
fun applyFileChunkB64ByJs(fileId: String, offset: Number, dataB64: String, fromIp: String, fromPort: Number): Boolean {
    return applyFileChunkB64(fileId, offset, dataB64, fromIp, fromPort)
}
/**
 * Sends every pending download ack at once.
 */
fun flushPendingDownloadAcksAllByJs() {
    flushPendingDownloadAcksAll()
}
fun configureSignalPollByJs(baseUrl: String, token: String) {
    configureSignalPoll(baseUrl, token)
}
fun startSignalPollByJs(waitMs: Number) {
    startSignalPoll(waitMs)
}
fun stopSignalPollByJs() {
    stopSignalPoll()
}
fun onSignalPollBatchByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(eventsJson: String){
            callback.invoke(eventsJson)
        }
    }
    onSignalPollBatch(callback.fnJS as (eventsJson: String) -> Unit)
}
fun onSignalPollErrorByJs(callback: UTSCallback) {
    if (callback.fnJS == null) {
        callback.fnJS = fun(error: String){
            callback.invoke(error)
        }
    }
    onSignalPollError(callback.fnJS as (error: String) -> Unit)
}
fun setKeepAlivePeerByJs(sessionId: String, deviceId: String, ip: String, port: Number) {
    setKeepAlivePeer(sessionId, deviceId, ip, port)
}
fun clearKeepAlivePeerByJs(sessionId: String) {
    clearKeepAlivePeer(sessionId)
}
fun setLinkAwakeByJs(on: Boolean) {
    setLinkAwake(on)
}
fun showChatNoticeByJs(title: String, body: String) {
    showChatNotice(title, body)
}
fun clearChatNoticesByJs() {
    clearChatNotices()
}
fun isNativeDataReady(): Boolean = true
fun onStreamPreferLocal(callback: (String) -> Unit) {
  streamPreferLocalCb = callback
}
