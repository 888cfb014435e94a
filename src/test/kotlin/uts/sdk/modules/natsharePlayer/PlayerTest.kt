/*
 * Drives the plug-in's video player inside a Robolectric activity. attachPlayerByJs adds a host
 * view to the window's decor view at a given top offset and height, starts a MediaPlayer on the
 * URL, keeps the screen on and lets the orientation follow the sensor. detachPlayerByJs undoes all
 * of that. setUp hands the activity to UTSAndroid, and tearDown detaches the player and clears the
 * activity, so each test starts with no host. The tests read the plug-in's state directly
 * (vlcHost, vlcMp, the control bar, labels, seek bar and click shield). The MediaPlayer here
 * decodes nothing, so the tests set its length and time by hand and advance the main looper to run
 * the timed UI updates.
 */
package uts.sdk.modules.natsharePlayer

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import io.dcloud.uts.UTSAndroid
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import natshare.example.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.videolan.libvlc.util.VLCVideoLayout

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var activity: Activity
    /**
     * Port 9 on loopback is never contacted, because the MediaPlayer only keeps the Uri.
     */
    private val url = "http://127.0.0.1:9/stream.mp4"

    private val decor: ViewGroup
        get() = activity.window.decorView as ViewGroup

    /**
     * Reads the host's frame as (top margin, height), which are the two values that attach and
     * resize take.
     */
    private fun frame(): Pair<Int, Int> {
        val lp = vlcHost!!.layoutParams as FrameLayout.LayoutParams
        return lp.topMargin to lp.height
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
    }

    @After
    fun tearDown() {
        detachPlayerByJs()
        UTSAndroid.setUniActivity(null)
    }

    @Test
    fun attachedPlayerPlaysAndAnswersItsCalls() {
        assertTrue(attachPlayerByJs(url, 100, 200))
        val host = vlcHost!!
        assertEquals(decor, host.parent)
        assertEquals(100 to 200, frame())
        assertTrue(host.getChildAt(0) is VLCVideoLayout)
        assertEquals(View.GONE, controlBar!!.visibility)
        // Attach sets FLAG_KEEP_SCREEN_ON and the SENSOR orientation. The detach checks at the end
        // expect the flag cleared and the orientation back at PORTRAIT.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
        assertEquals(url, vlcMp!!.media.uri.toString())
        assertTrue(playerIsPlayingByJs())

        pausePlayerByJs()
        assertFalse(playerIsPlayingByJs())
        playPlayerByJs()
        // Nothing decodes, so the length is set by hand. setTime clamps only against a length
        // above 0, and 45000 fits within 120000.
        vlcMp!!.setLength(120000)
        seekPlayerByJs(45000)
        // A seek to -1 leaves the time at 45000. The plug-in drops a negative seek rather than
        // passing it on, because setTime would clamp it to 0.
        seekPlayerByJs(-1)
        assertEquals(45000, playerTimeMsByJs().toInt())
        assertEquals(120000, playerDurationMsByJs().toInt())
        assertTrue(resizePlayerByJs(120, 250))
        assertEquals(120 to 250, frame())

        val layouts = AtomicInteger()
        onPlayerLayoutByJs(Page.callback { layouts.incrementAndGet() })
        // A real layout pass followed by a global-layout dispatch is what fires the layout
        // callback. That callback is asynchronous, so the test waits for it.
        decor.layout(0, 0, 320, 300)
        decor.viewTreeObserver.dispatchOnGlobalLayout()
        assertTrue(Page.idleUntil(3000) { layouts.get() >= 1 })

        detachPlayerByJs()
        assertNull(vlcHost)
        assertEquals(-1, decor.indexOfChild(host))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun emptyUrlOrFlatFrameAttachesNothing() {
        val children = decor.childCount
        assertFalse(attachPlayerByJs("", 100, 200))
        // A height of 1 counts as a flat frame. Both this and the empty URL return false without
        // adding any child to the decor view.
        assertFalse(attachPlayerByJs(url, 100, 1))
        assertNull(vlcHost)
        assertEquals(children, decor.childCount)
    }

    @Test
    fun controlsFollowTapsButtonsAndSeekBar() {
        var taps = 0
        // Each shield click both toggles the control bar and reports one tap, so taps goes to 1
        // here and to 2 after the second click.
        onPlayerTapByJs(Page.callback { taps++ })
        attachPlayerByJs(url, 100, 200)
        vlcMp!!.setLength(120000)
        clickShield!!.performClick()
        assertEquals(View.VISIBLE, controlBar!!.visibility)
        assertEquals(1, taps)
        // A length of 120000 ms shows as "02:00".
        assertEquals("02:00", endLabel!!.text)

        playLabel!!.performClick()
        assertFalse(vlcMp!!.isPlaying)
        assertEquals("播放", playLabel!!.text)
        playLabel!!.performClick()
        assertEquals("暂停", playLabel!!.text)

        // The HUD follows the player every 400 ms while the bar shows.
        vlcMp!!.setTime(65000)
        // Advancing the main looper 400 ms runs one HUD refresh, so the time label picks up 65000
        // ms as "01:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("01:05", timeLabel!!.text)

        val bar = seekBar!!
        val drag = shadowOf(bar).onSeekBarChangeListener
        drag.onStartTrackingTouch(bar)
        bar.progress = 30000
        // While the thumb is being dragged, progress changes do not seek, so the time stays at
        // 65000. The seek to 30000 happens only when tracking stops.
        drag.onProgressChanged(bar, 30000, true)
        assertEquals(65000L, vlcMp!!.time)
        drag.onStopTrackingTouch(bar)
        assertEquals(30000L, vlcMp!!.time)

        // Full screen puts the host at top 0 with the decor's height. A resize made during full
        // screen does not move it, but it is remembered, so restoring applies 110 and 210.
        fullLabel!!.performClick()
        assertEquals(0 to decor.height, frame())
        assertEquals("恢复", fullLabel!!.text)
        assertTrue(resizePlayerByJs(110, 210))
        assertEquals(0 to decor.height, frame())
        fullLabel!!.performClick()
        assertEquals(110 to 210, frame())
        assertEquals("全屏", fullLabel!!.text)

        clickShield!!.performClick()
        assertEquals(View.GONE, controlBar!!.visibility)
        assertEquals(2, taps)
    }

    /** A host that refuses to follow the sensor, as some activities refuse an orientation request. */
    class NoSensorActivity : Activity() {
        /**
         * check throws IllegalStateException on the SENSOR request, which makes attach fail
         * partway through its setup.
         */
        override fun setRequestedOrientation(requestedOrientation: Int) {
            check(requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR) { "orientation refused" }
            super.setRequestedOrientation(requestedOrientation)
        }
    }

    @Test
    fun failedAttachLeavesNoHostInTheWindow() {
        activity = Robolectric.buildActivity(NoSensorActivity::class.java).setup().get()
        UTSAndroid.setUniActivity(activity)
        val children = decor.childCount
        // The failed attach must roll back what it had done: no host, no extra child in the decor
        // view, and the keep-screen-on flag cleared.
        assertFalse(attachPlayerByJs(url, 100, 200))
        assertNull(vlcHost)
        assertEquals(children, decor.childCount)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
    }

    @Test
    fun clockShowsHoursOnlyWhenNeeded() {
        // 3725000 ms is 1 h 2 min 5 s, so hours are shown. 65999 ms truncates to 65 s and shows as
        // "01:05". A negative time shows as "00:00".
        assertEquals("1:02:05", formatClock(3725000))
        assertEquals("01:05", formatClock(65999))
        assertEquals("00:00", formatClock(-5000))
    }

    @Test
    fun untrustedFramesFallBackToLastEmbeddedFrame() {
        attachPlayerByJs(url, 100, 200)
        // Above the status bar, or past the screen's bottom: the last trusted frame stays.
        assertTrue(resizePlayerByJs(0, 200))
        assertEquals(100 to 200, frame())
        assertTrue(resizePlayerByJs(100, screenHeightPx().toInt() * 2))
        assertEquals(100 to 200, frame())
    }

    @Test
    fun restoreFallsBackBelowStatusBarAndWithinScreen() {
        // The attach frame is already untrusted, so there is no trusted frame for restore to
        // return to. Restore falls back to a top of status bar plus 48 dp, and a height of the
        // screen height minus that top.
        attachPlayerByJs(url, 0, 100000)
        fullLabel!!.performClick()
        fullLabel!!.performClick()
        val top = statusBarPx().toInt() + dpInt(48)
        assertEquals(top to screenHeightPx().toInt() - top, frame())
    }
}
