/*
 * Checks the AES session-key rules. A refused key leaves the earlier key in use, and decryption
 * fails on tampered, too-short or keyless input. A frame sealed under one session can still be
 * opened after another session's key has been set.
 */
package uts.sdk.modules.natshareData

import android.util.Base64
import io.dcloud.uts.UTSError
import natshare.example.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AesKeyRulesTest {
    /**
     * resetPlugin runs after each test because the plugin's state lives outside the test instance.
     */
    @After
    fun tearDown() = resetPlugin()

    /**
     * The catch covers only Exception, while fail() throws an AssertionError, so a block that
     * returns normally still fails the test.
     */
    private fun assertFails(message: String?, block: () -> Unit) {
        try {
            block()
            fail("expected an error")
        } catch (e: Exception) {
            if (message != null) assertEquals(message, e.message)
        }
    }

    @Test
    fun wrongLengthKeepsOldKeyAndBytesRoundTrip() {
        assertTrue(setAesKeyByJs(Page.sessionKey(1), "s1"))
        val packed = aesEncryptB64ByJs("AAECAwQ=")
        // sessionKey yields 32 bytes; removing the first leaves 31, so the key is refused and the
        // seed-1 key must still decrypt packed.
        assertFalse(setAesKeyByJs(Page.sessionKey(2).apply { removeAt(0) }, "s1"))
        assertEquals("AAECAwQ=", aesDecryptB64ByJs(packed))
        assertTrue(aesSelfTestByJs())
    }

    @Test
    fun tamperedShortOrKeylessCiphertextFails() {
        assertFails("AES key not set") { aesEncryptUtf8ByJs("x") }
        setAesKeyByJs(Page.sessionKey(3), "s")
        val raw = Base64.decode(aesEncryptUtf8ByJs("secret"), Base64.NO_WRAP)
        // Flipping the lowest bit of the last byte must make decryption throw; the message is not
        // checked.
        raw[raw.size - 1] = (raw[raw.size - 1].toInt() xor 1).toByte()
        assertFails(null) { aesDecryptUtf8ByJs(Base64.encodeToString(raw, Base64.NO_WRAP)) }
        assertFails("ciphertext too short") { aesDecryptB64ByJs("AAAA") }
        clearAesKeyByJs()
        assertFalse(hasAesKeyByJs())
        assertFalse(aesSelfTestByJs())
    }

    @Test
    fun framesOfSessionUseItsOwnKeyAfterAnotherIsSet() {
        setAesKeyByJs(Page.sessionKey(4), "a")
        enableFileFastPathByJs("a", "d", "127.0.0.1", 5003)
        val frames = ArrayList<String>()
        onFilePlaneSendUdpByJs(Page.callback { a -> frames.add(a[2] as String) })
        var req: String? = null
        onFileMetaReqByJs(Page.callback { a -> req = a[0] as String })
        sendFileMetaReqByJs("k.bin", 8192, -1, -1)
        assertTrue(setAesKeyByJs(Page.sessionKey(5), "b"))
        assertTrue(tryHandleDatagramB64ByJs(frames[0], "127.0.0.1", 5003))
        assertTrue(Page.idleUntil(2000) { req != null })
    }
}
