package uts.sdk.modules.natshareData

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.utsArrayOf
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/**
 * Channel ids persist on the device, so changing one leaves the old channel behind in system
 * settings.
 */
val CHANNEL_CHAT: String = "natshare.chat"
val CHANNEL_LINK: String = "natshare.link"
val NOTE_LINK: Int = 71021
private var activePipeClient: Socket? = null
var aesKey: ByteArray? = null
private var backgroundFillPaused: Boolean = false
private var expectPlayerSeek: Boolean = false
private var fileAckCb: ((String, Number, Boolean) -> Unit)? = null
private var fileCompleteCb: ((String, String, String) -> Unit)? = null
private var fileErrorCb: ((String, String, String) -> Unit)? = null
private var fileMetaReqCb: ((String, String, Number) -> Unit)? = null
private var fileMetaRespCb: ((String, String, Number) -> Unit)? = null
private var fileProgressCb: ((String, Number, Number, String) -> Unit)? = null
private var fileRelayCb: ((String) -> Unit)? = null
private var fileSendUdpCb: ((String, Number, String) -> Unit)? = null
private var fpEnabled: Boolean = false
private var fpRelay: Boolean = false
private var halfGuessServed: Boolean = false
private var idlePrefetchRunning: Boolean = false
private var keepGen: Int = 0
private var keepLoopOn: Boolean = false
private var linkHeld: Boolean = false
var linkServiceKeep: LinkService? = null
private var linkWake: PowerManager.WakeLock? = null
private var linkWifi: WifiManager.WifiLock? = null
private var rangeNeedCb: ((String, Number, Number) -> Unit)? = null
private var rangeOnlyMode: Boolean = false
private var rangeRunning: Boolean = false
private var rangeServer: ServerSocket? = null
private var recentServeIdx: Int = 0
private var seekTargetFromMoov: Boolean = false
private var signalPollBatchCb: ((String) -> Unit)? = null
private var signalPollErrorCb: ((String) -> Unit)? = null
private var signalPollGen: Int = 0
private var signalPollRunning: Boolean = false
private var streamCacheHead: ByteArray? = null
private var streamCacheReady: Boolean = false
private var streamCacheTail: ByteArray? = null
private var streamFileReadyCb: ((String) -> Unit)? = null
private var streamMoovProbeDone: Boolean = false
private var streamPipeGen: Int = 0
private var streamPrepareGen: Int = 0
private var streamRaf: RandomAccessFile? = null
private var tempWipeArmed: Boolean = false
var udpJsDrainScheduled: Boolean = false
var udpMessageCallback: ((UdpPacket) -> Unit)? = null
var udpRunning: Boolean = false
var udpSocket: DatagramSocket? = null
val chatIds: UTSArray<Int> = utsArrayOf()
val UDP_IO_DRAIN_BUDGET: Int = 63
val udpJsPendingPackets: UTSArray<UdpPacket> = utsArrayOf()
/**
 * The key is 32 bytes, or 256 bits. IVs are 12 bytes and tags are 128 bits.
 */
private val AES_KEY_LEN: Int = 32
private val IV_LEN: Int = 12
private val TAG_BITS: Int = 128
/**
 * This equals android.util.Base64.NO_WRAP: encode without line breaks.
 */
private val B64_NO_WRAP: Int = 2
private val WARM_HEAD: Int = 1048576
private val WARM_TAIL: Int = 4194304
private val FILL_CHUNK: Int = 262144
private val STREAM_SEED_WINDOW: Int = 4194304
private val STREAM_PREFETCH_AHEAD: Int = 16777216
private val SEEK_HOLD_MS: Int = 8000
private val SEEK_DEBOUNCE_MS: Int = 2000
private val STREAM_PIPE_CHUNK: Int = 262144
private val ACK_FLUSH_BYTES: Int = 32768
private val RANGE_WAIT_MS: Int = 180000
private val RANGE_META_WAIT_MS: Int = 12000
private val RANGE_DATA_STALL_MS: Int = 8000
private val RANGE_DATA_STALL_REMETA_MS: Int = 3000
/**
 * Only one stream pull runs at a time, and at most two HTTP serves run at once.
 */
private val streamPullSlots: Semaphore = Semaphore(1)
private val httpServeSlots: Semaphore = Semaphore(2)
private val httpWaiters: AtomicInteger = AtomicInteger(0)
private var lastStaleDropLogMs: Number = 0.0
private var lastStaleDropOff: Number = -1.0
private var lastGuessLogMs: Number = 0.0
private var lastHttp206LogMs: Number = 0.0
private var lastHttp206Off: Number = -1.0
/**
 * These equal javax.crypto.Cipher.ENCRYPT_MODE and DECRYPT_MODE.
 */
private val CIPHER_ENCRYPT: Int = 1
private val CIPHER_DECRYPT: Int = 2
private val aesKeysBySession: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap()
private var secureRandom: SecureRandom = SecureRandom()
private val utf8: Charset = Charset.forName("UTF-8")
private val writers: ConcurrentHashMap<String, FileOutputStream> = ConcurrentHashMap()
private val writerSeq: AtomicInteger = AtomicInteger(1)
private var rangeFileSize: Number = 0
private var rangeMime: String = "video/mp4"
private var streamRelPath: String = ""
private val rangeReplies: ConcurrentHashMap<String, RangeReplyBox> = ConcurrentHashMap()
private val rangeSeq: AtomicInteger = AtomicInteger(1)
private val nativeRangeLock: ReentrantLock = ReentrantLock()
private var streamCacheHeadEnd: Number = 0
private var streamCacheTailStart: Number = 0
private var streamDurationSec: Number = 0
private var streamFilePath: String = ""
private var streamFileUrl: String = ""
var streamContiguousEnd: Number = 0
private var lastServeStart: Number = -1.0
private var streamLiveStart: Number = -1.0
private var abandoned0: Number = -1.0
private var abandoned1: Number = -1.0
private var abandoned2: Number = -1.0
private var abandoned3: Number = -1.0
private var streamPassthrough: Boolean = true
private var lastServeEndExcl: Number = 0.0
private var streamIslandEnd: Number = 0.0
private var lastScrubMs: Number = 0.0
private var expectSeekUntilMs: Number = 0.0
private var seekTargetOff: Number = 0.0
private var seekLinearOff: Number = 0.0
private var lastHalfGuessMs: Number = 0.0
private var targetPipeStart: Number = -1.0
private var seekTinyUntilMs: Number = 0.0
private val DUAL_READ_SLACK: Number = 16777216
private val SCRUB_MIN_JUMP: Number = 16777216
private val streamRafLock: ReentrantLock = ReentrantLock()
/**
 * Page size is 65536 bytes, so byte offset 200000 falls in page 3.
 */
private val STREAM_PAGE: Number = 65536.0
private val streamFilledPages: ConcurrentHashMap<String, String> = ConcurrentHashMap()
private var fpSessionId: String = ""
private var fpDeviceId: String = ""
private var fpPeerIp: String = ""
private var fpPeerPort: Number = 0
private var lastDatagramPeerIp: String = ""
private var lastDatagramPeerPort: Number = 0
private val jobsByRel: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap()
private val jobsByFileId: ConcurrentHashMap<String, DlJob> = ConcurrentHashMap()
private val earlyChunksByFileId: ConcurrentHashMap<String, UTSArray<EarlyChunk>> = ConcurrentHashMap()
private val uploadsByFileId: ConcurrentHashMap<String, NativeUpload> = ConcurrentHashMap()
private val UPLOAD_SEND_WINDOW: Number = 262144
private val UPLOAD_ACK_WAIT_MS: Int = 500
private val UPLOAD_MAX_BURST: Int = 32
private val downloadTempByRel: ConcurrentHashMap<String, String> = ConcurrentHashMap()
private val cancelledRelPaths: ConcurrentHashMap<String, String> = ConcurrentHashMap()
private val pausedAbsByRel: ConcurrentHashMap<String, String> = ConcurrentHashMap()
private val NSF_MAGIC0: Int = 78
private val NSF_MAGIC1: Int = 83
private val NSF_MAGIC2: Int = 70
private val NSF_MAGIC3: Int = 49
private val NSF_VER: Int = 1
private val NSF_CHUNK: Int = 1
private val NSF_ACK: Int = 2
private val NSF_META: Int = 3
private val NSF_CHUNK_DEFAULT: Number = 8192
private val NSF_CHUNK_WAN_SAFE: Number = 1024
private val rangePullsByKey: ConcurrentHashMap<String, NativeRangePull> = ConcurrentHashMap()
private val rangePullsByFileId: ConcurrentHashMap<String, NativeRangePull> = ConcurrentHashMap()
private val rangeOooByFileId: ConcurrentHashMap<String, UTSArray<RangeOooChunk>> = ConcurrentHashMap()
private val RANGE_OOO_MAX_BYTES: Number = 524288
private var signalBaseUrl: String = ""
private var signalToken: String = ""
private var signalWaitMs: Int = 25000
private val keepPeers: ConcurrentHashMap<String, String> = ConcurrentHashMap()

/**
 * This returns null when no app context is available. Every caller then returns without doing
 * anything.
 */
fun appContext(): Context? {
  return UTSAndroid.getAppContext()
}
fun smallIcon(ctx: Context): Int {
  val res = ctx.getResources()
  if (res != null) {
    // This looks up a platform drawable by name at runtime. A zero id means it is absent, and the
    // code falls back to stat_notify_sdcard.
    val id = res.getIdentifier("stat_notify_chat", "drawable", "android")
    if (id > 0) {
      return id
    }
  }
  return android.R.drawable.stat_notify_sdcard
}
fun ensureChannel(ctx: Context, id: String, name: String, importance: Int) {
  // Channels exist only on API 26 and later, and the call below would fail on older systems.
  // Creating a channel with an existing id does not change its importance, so a new importance
  // reaches only fresh installs.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
    return
  }
  val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val ch = NotificationChannel(id, name, importance)
  nm.createNotificationChannel(ch)
}
fun buildNotice(ctx: Context, channelId: String, title: String, body: String, ongoing: Boolean): Notification {
  // The channel-id constructor exists only on API 26 and later. Older systems take the importance
  // from the notice itself.
  val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, channelId) else Notification.Builder(ctx)
  b.setContentTitle(title)
  b.setContentText(body)
  b.setSmallIcon(smallIcon(ctx))
  b.setOngoing(ongoing)
  // Ongoing notices stay after a tap; all other notices dismiss themselves.
  b.setAutoCancel(!ongoing)
  val launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
  if (launch != null) {
    // Every notice uses request code 0 and FLAG_UPDATE_CURRENT, so all of them share one
    // PendingIntent. Android 12 and later reject a PendingIntent that has no mutability flag.
    val pi = PendingIntent.getActivity(ctx, 0, launch, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)
    b.setContentIntent(pi)
  }
  return b.build()
}
fun notifier(ctx: Context): NotificationManager {
  return ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
fun linkIntent(ctx: Context): Intent {
  if (linkServiceKeep == null) {
    linkServiceKeep = LinkService()
  }
  val i = Intent()
  // The class is named by a string here, so renaming or moving LinkService needs this text changed
  // to match.
  i.setClassName(ctx.getPackageName(), "uts.sdk.modules.natshareData.LinkService")
  return i
}
fun startLinkService() {
  val ctx = appContext()
  if (ctx == null) {
    return
  }
  try {
    val i = linkIntent(ctx)
    // A service started with startForegroundService must call startForeground within a few
    // seconds, or the system stops the app.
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
    // IMPORTANCE_HIGH is fixed when this channel is first created and cannot be raised or lowered
    // from here afterwards.
    ensureChannel(ctx, ch, "聊天消息", NotificationManager.IMPORTANCE_HIGH)
    // The id is 72000 plus the clock's last five millisecond digits, so it stays within
    // 72000..171999 and never equals NOTE_LINK. For example, a time ending in 12345 gives 84345.
    // Two notices posted a multiple of 100000 ms apart get the same id, and the later one replaces
    // the earlier.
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
fun dropChatNotices() {
  val ctx = appContext()
  if (ctx == null) {
    return
  }
  try {
    val nm = notifier(ctx)
    // Every tracked id is cancelled before the list is emptied, so no posted chat notice stays
    // untracked.
    for (i in 0 until chatIds.length.toInt()) {
      nm.cancel(chatIds[i])
    }
    chatIds.splice(0, chatIds.length)
  } catch (e: Throwable) {}
}
