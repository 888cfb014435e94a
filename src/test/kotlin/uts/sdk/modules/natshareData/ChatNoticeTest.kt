/*
 * Checks chat notices through Robolectric's shadow NotificationManager. It looks at the channel,
 * the text and the channel's high importance, at a cap of eight kept notices, and at clearing all
 * of them.
 */
package uts.sdk.modules.natshareData

import android.app.NotificationManager
import android.content.Context
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatNoticeTest {
    /**
     * Looked up again on each use from the Robolectric application.
     */
    private val nm: NotificationManager
        get() = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun tearDown() = clearChatNoticesByJs()

    @Test
    fun noticeIsPostedOnChatChannel() {
        showChatNoticeByJs("Ann", "hi there")
        val posted = shadowOf(nm).allNotifications
        assertEquals(1, posted.size)
        assertEquals("natshare.chat", posted[0].channelId)
        assertEquals("hi there", posted[0].extras.getString("android.text"))
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("natshare.chat").importance)
    }

    @Test
    fun atMostEightAreKeptAndClearCancelsAll() {
        // Nine notices against a cap of eight: the first one, b1, must be the one missing.
        // Comparing sets ignores the order in which the shadow lists them.
        for (i in 1..9) {
            showChatNoticeByJs("t$i", "b$i")
            Thread.sleep(3)
        }
        val bodies = shadowOf(nm).allNotifications.map { it.extras.getString("android.text") }
        assertEquals((2..9).map { "b$it" }.toSet(), bodies.toSet())
        clearChatNoticesByJs()
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }
}
