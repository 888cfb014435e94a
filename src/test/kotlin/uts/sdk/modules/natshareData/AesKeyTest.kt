/*
 * Round-trips mixed Chinese and ASCII text through a 32-byte session key and checks that a 16-byte
 * key is refused.
 */
package uts.sdk.modules.natshareData

import io.dcloud.uts.UTSArray
import io.dcloud.uts.utsArrayOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AesKeyTest {
    /**
     * Builds n values (i * seed + 3) and 0xff; with the default seed 7 they begin 3, 10, 17.
     */
    private fun key(n: Int, seed: Int = 7): UTSArray<Number> {
        val a = utsArrayOf<Number>()
        for (i in 0 until n) a.push((i * seed + 3) and 0xff)
        return a
    }

    @After
    fun clear() {
        clearAesKeyByJs()
    }

    @Test
    fun sessionKeyRoundTripsTextAndRefusesShortKey() {
        assertTrue(setAesKeyByJs(key(32), "s1"))
        assertTrue(hasAesKeyByJs())
        val packed = aesEncryptUtf8ByJs("你好 natshare")
        assertEquals("你好 natshare", aesDecryptUtf8ByJs(packed))
        assertFalse(setAesKeyByJs(key(16), "s2"))
    }
}
