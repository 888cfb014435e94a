package uts.sdk.modules.natshareData

import android.util.Base64
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// 后台预下载状态
var idlePrefetchRunning: Boolean = false

// ── 常量 ────────────────────────────────────────────
private val AES_KEY_LEN: Int = 32
private val IV_LEN: Int = 12
private val TAG_BITS: Int = 128  // bit

private val B64_NO_WRAP: Int = Base64.NO_WRAP

private val CIPHER_ENCRYPT: Int = Cipher.ENCRYPT_MODE
private val CIPHER_DECRYPT: Int = Cipher.DECRYPT_MODE

@JvmField
var aesKey: ByteArray? = null
private val aesKeysBySession: ConcurrentHashMap<String, ByteArray> = ConcurrentHashMap<String, ByteArray>()
private var secureRandom: SecureRandom = SecureRandom()

// ── 工具 ────────────────────────────────────────────
private val utf8: Charset = Charset.forName("UTF-8")

fun toByteArray(data: UTSArray<Number>): ByteArray {
    val out = ByteArray(data.length.toInt())
    for (i in out.indices) {
        // Only the low 8 bits are kept, so 255 becomes -1 and 256 becomes 0.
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

fun requireKey(): ByteArray {
    // Only a 32-byte (AES-256) global key is accepted; session-bound keys are not consulted here.
    if (aesKey == null || aesKey!!.size != AES_KEY_LEN) throw UTSError("AES key not set")
    return aesKey!!
}

// A key bound to the session wins; otherwise the global key is used
fun resolveAesKey(sessionId: String): ByteArray? {
    // An empty sessionId skips the session map and falls through to the global key.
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

fun bindAesKeyToSession(sessionId: String, key: ByteArray) {
    if (sessionId.length == 0 || key.size != AES_KEY_LEN) {
        return
    }
    aesKeysBySession.set(sessionId, key)
}

// Output layout: IV followed by ciphertext with the GCM tag
fun aesEncryptRawWithKey(plain: ByteArray, key: ByteArray): ByteArray {
    // A fresh random IV is drawn on every call, because GCM must never reuse an IV under the same
    // key.
    val iv = ByteArray(IV_LEN)
    secureRandom.nextBytes(iv)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(CIPHER_ENCRYPT, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, iv))
    val enc = cipher.doFinal(plain)
    // Result size is 12 + plain.size + 16, so a 5-byte input packs to 33 bytes.
    return concatBytes(iv, enc)
}

fun aesDecryptRawWithKey(packed: ByteArray, key: ByteArray): ByteArray {
    // Packed input must exceed 28 bytes, the 12-byte IV plus the 16-byte tag from TAG_BITS, so at
    // least one ciphertext byte is required.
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

fun makeProbe(n: Int): String {
    var s = "OK:"
    var i = 0
    while (i < n) {
        s += "x"
        i++
    }
    return s
}

fun hasAesKey(): Boolean {
    if (aesKey != null && aesKey!!.size == AES_KEY_LEN) {
        return true
    }
    // Returns true when any session key is bound, even with no valid global key.
    return aesKeysBySession.size > 0
}

fun clearAesKey() {
    aesKey = null
    aesKeysBySession.clear()
}

fun aesKeyEquals(a: ByteArray, b: ByteArray): Boolean {
    if (a.size != b.size) return false
    for (i in a.indices) {
        if ((a[i].toInt() and 0xFF) != (b[i].toInt() and 0xFF)) return false
    }
    return true
}

fun setAesKey(keyBytes: UTSArray<Number>, sessionId: String): Boolean {
    // Any length other than 32 returns false and leaves all key state untouched.
    if (numberEquals(keyBytes.length, AES_KEY_LEN)) {
        val incoming = toByteArray(keyBytes)
        var sid = sessionId
        if (sid.length <= 0) sid = ""
        // The same key as the current global one is accepted without a self test and only rebound
        // to the session.
        if (aesKey != null && aesKeyEquals(aesKey!!, incoming)) {
            if (sid.length > 0) bindAesKeyToSession(sid, incoming)
            return true
        }
        if (sid.length > 0) {
            val cached = aesKeysBySession.get(sid)
            if (cached != null && aesKeyEquals(cached, incoming)) {
                // A key already bound to this session is trusted again as the global key without a
                // self test.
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
            // On a failed test the global key is cleared, not restored to its earlier value.
            aesKey = null
        } catch (e: Throwable) {
            aesKey = null
        }
        return false
    }
    return false
}

fun aesSelfTest(): Boolean {
    if (!hasAesKey()) {
        return false
    }
    val shortPlain = "OK:natshare-aes-probe"
    val shortPacked = aesEncryptRaw(shortPlain.toByteArray(utf8))
    if (bytesToUtf8(aesDecryptRaw(shortPacked)) != shortPlain) {
        return false
    }
    // The long probe is "OK:" plus 512 "x", 515 bytes, so the round trip spans many AES blocks.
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
    f.parentFile?.let { if (!it.exists()) it.mkdirs() }
    // An existing file is deleted so the writer always starts from an empty file.
    if (f.exists()) f.delete()
    val fos = FileOutputStream(f)
    // Ids run "w0", "w1", and so on, unique within the process.
    val id = "w" + writerSeq.getAndIncrement()
    writers.set(id, fos)
    return WriterOpenResult(id, absPath)
}

fun appendWriterB64(writerId: String, dataB64: String): Number {
    val w = writers.get(writerId)
    var writeLen = 0
    if (w == null) throw UTSError("writer not found: " + writerId)

    // Empty input writes nothing and reports 0 bytes.
    if (dataB64.length == 0) return 0
    val chunk = b64Decode(dataB64)
    w.write(chunk)
    writeLen = chunk.size
    return writeLen
}

private val writers: ConcurrentHashMap<String, FileOutputStream> = ConcurrentHashMap<String, FileOutputStream>()
private val writerSeq: AtomicInteger = AtomicInteger(0)

var streamPrepareGen: Int = 0
var rangeOnlyMode: Boolean = false
var lastServeStart: Number = -1
var streamLiveStart: Number = -1
var abandoned0: Number = -1
var abandoned1: Number = -1
var abandoned2: Number = -1
var abandoned3: Number = -1
var streamMoovProbeDone: Boolean = false
var streamPassthrough: Boolean = false
var lastServeEndExcl: Number = -1
var streamIslandEnd: Number = -1
var lastScrubMs: Number = 0
var expectPlayerSeek: Boolean = false
var expectSeekUntilMs: Number = 0
var seekTargetOff: Number = -1
var seekTargetFromMoov: Boolean = false
var seekLinearOff: Number = -1
var halfGuessServed: Boolean = false
var lastHalfGuessMs: Number = 0
var targetPipeStart: Number = -1
var seekTinyUntilMs: Number = 0
var recentServeIdx: Int = -1
val DUAL_READ_SLACK: Number = 1
/**
 * 1024 * 1024 is 1,048,576 bytes.
 */
val SCRUB_MIN_JUMP: Number = 1024 * 1024
val streamRafLock: ReentrantLock = ReentrantLock()
/**
 * 256 * 1024 is 262,144 bytes per page.
 */
val STREAM_PAGE: Number = 256 * 1024
val streamFilledPages: ConcurrentHashMap<String, String> = ConcurrentHashMap<String, String>()
