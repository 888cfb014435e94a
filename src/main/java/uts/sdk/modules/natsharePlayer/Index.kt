/*
 * Embeds one LibVLC player in an overlay FrameLayout added to the activity's decor view. The
 * overlay holds a transparent tap layer and a bottom control bar that starts hidden, and all state
 * lives in module-level globals. Each public call checks its arguments and goes through waitMain,
 * which runs runMainJob on the main thread; a caller on any other thread blocks on a
 * CountDownLatch until the job ends. Attach, resize, fullscreen and restore all place the overlay
 * through applyHostFrame, and embeddedTop/embeddedHeight keep the last accepted embedded frame for
 * restoring. The time, duration and playing readbacks query vlcMp directly on the calling thread.
 */
package uts.sdk.modules.natsharePlayer

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.compareTo
import io.dcloud.uts.div
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times

import java.util.concurrent.CountDownLatch

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout

var vlcLib: LibVLC? = null
var vlcMp: MediaPlayer? = null
var vlcHost: FrameLayout? = null
var controlBar: LinearLayout? = null
var playLabel: TextView? = null
var timeLabel: TextView? = null
var endLabel: TextView? = null
var seekBar: SeekBar? = null
var fullLabel: TextView? = null
var clickShield: View? = null
/**
 * Latch and result slot that waitMain uses to hand a main-thread result back to a blocked caller;
 * both are replaced on every off-main call.
 */
var mainGate: CountDownLatch? = null
var mainOk: Boolean = false
/**
 * Callbacks stored by onPlayerLayout and onPlayerTap; registering again replaces the earlier one.
 */
var layoutCb: (() -> Unit)? = null
var tapCb: (() -> Unit)? = null
/**
 * controlsVisible mirrors the control bar's visibility; while scrubbing is true, refreshHud leaves
 * the time label and the seek bar untouched.
 */
var controlsVisible: Boolean = false
var fullscreenOn: Boolean = false
var scrubbing: Boolean = false

// 内嵌 VLC 挂载点的顶距(RootFrameLayout coordinates), 用于全屏还原
var embeddedTop: Number = 0.0
// 内嵌高度(px); resize 重设, 退全屏还原用(全屏由自身读取整屏高度)
var embeddedHeight: Number = 0.0
/**
 * Decor size captured by watchDecor; unwatchDecor resets both to -1.
 */
var lastDecorW: Int = -1
var lastDecorH: Int = -1
var watchedDecor: View? = null
var tickHandler: Handler? = null
var tickRun: TickRun? = null
var decorWatch: DecorWatch? = null

/**
 * Multiplies by the display density and truncates, e.g. 48dp at density 3.0 gives 144 px; with no
 * activity it returns the dp value unscaled.
 */
fun dpInt(dp: Number): Int {
	val ua = UTSAndroid.getUniActivity() ?: return dp.toInt()
	return dp.times(ua.resources.displayMetrics.density.toDouble()).toInt()
}

/**
 * Truncates to whole seconds and clamps negatives to 0; 3725000 ms gives h=1, m=2, s=5, so
 * "1:02:05", while 65000 ms gives "01:05" with no hour field.
 */
fun formatClock(ms: Number): String {
	var sec = ms.div(1000.0).toInt()
	if (sec < 0) { sec = 0 }
	val h = sec / 3600
	val m = sec % 3600 / 60
	val s = sec % 60
	val mm = (if (m < 10) ("0" + m) else m.toString())
	val ss = (if (s < 10) ("0" + s) else s.toString())
	if (h > 0) { return h.toString() + ":" + mm + ":" + ss }
	return mm + ":" + ss
}

/**
 * Creates the main-looper Handler and a single TickRun instance lazily; keeping one instance lets
 * removeCallbacks find whatever copy is queued.
 */
fun ensureTick() {
	if (tickHandler == null) { tickHandler = Handler(Looper.getMainLooper()) }
	if (tickRun == null) { tickRun = TickRun() }
}

fun startHud() {
	ensureTick()
	val h = tickHandler; val r = tickRun
	if (h == null || r == null) { return }
	// Removing before posting keeps repeated startHud calls from queuing a second copy of the
	// tick.
	h.removeCallbacks(r)
	h.post(r)
}

fun stopHud() {
	val h = tickHandler; val r = tickRun
	if (h == null || r == null) { return }
	h.removeCallbacks(r)
}

fun toggleControls() {
	controlsVisible = !controlsVisible
	controlBar?.visibility = (if (controlsVisible) View.VISIBLE else View.GONE)
	// The bar is refreshed at once on show so it does not show stale values until the next tick.
	if (controlsVisible) { refreshHud(); startHud() } else { stopHud() }
}

/**
 * Reads length, time and isPlaying inside a try; if any read throws, the defaults of 0 and false
 * are shown. The full-screen label is set even when no player exists.
 */
fun refreshHud() {
	val mp = vlcMp
	val pl = playLabel; val tl = timeLabel; val el = endLabel; val sk = seekBar; val fl = fullLabel
	// 全屏按钮文案: 全屏态点再=退出(恢复), 内嵌态点再=进入
	fl?.text = (if (fullscreenOn) "恢复" else "全屏")
	if (mp == null) { return }
	var len: Number = 0.0
	var cur: Number = 0.0
	var playing = false
	try {
		len = mp.length.toDouble()
		cur = mp.time.toDouble()
		playing = mp.isPlaying
	} catch (e: Throwable) { }
	pl?.text = (if (playing) "暂停" else "播放")
	if (!scrubbing) { tl?.text = formatClock(cur) }
	el?.text = formatClock(len)
	if (sk != null && !scrubbing) {
		// The seek bar range is updated only once the length exceeds 1 ms; until then it keeps the
		// max of 1 set in buildControls. A length of 90500 ms gives max 90500, and progress is the
		// current time in ms.
		if (len.compareTo(1.0) > 0) {
			val lenInt = len.toInt()
			if (sk.max != lenInt) { sk.max = lenInt }
			sk.progress = cur.toInt()
		}
	}
}

// ---------- 播放跟随根容器布局 ----------

fun unwatchDecor() {
	// Removes the global-layout listener only when both the view and the listener are recorded,
	// and clears the references in any case.
	val d = watchedDecor; val l = decorWatch
	if (d != null && l != null) {
		try { d.getViewTreeObserver().removeOnGlobalLayoutListener(l) } catch (e: Throwable) { }
	}
	watchedDecor = null; decorWatch = null
	lastDecorW = -1
	lastDecorH = -1
}

// 播放期间跟随外部 sensor 旋转; sensor=true 跟随, false 锁回竖屏.
fun setPlayOrientation(sensor: Boolean) {
	// Does nothing when no activity is available.
	val ua = UTSAndroid.getUniActivity() ?: return
	ua.setRequestedOrientation(if (sensor) ActivityInfo.SCREEN_ORIENTATION_SENSOR else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
}

/**
 * Stops the HUD first so no tick reads a player being torn down. The player global is cleared
 * before stop, detach and release, so readers see null. Each teardown step has its own try so one
 * failure does not skip the rest. With nothing attached, only the flag resets and
 * keepScreenOn(false) have an effect.
 */
fun clearPlayer() {
	stopHud()
	controlsVisible = false
	fullscreenOn = false
	scrubbing = false
	unwatchDecor()
	val mp = vlcMp
	vlcMp = null
	if (mp != null) {
		try { mp.stop() } catch (e: Throwable) { }
		try { mp.detachViews() } catch (e: Throwable) { }
		try { mp.release() } catch (e: Throwable) { }
	}
	controlBar = null
	playLabel = null
	timeLabel = null
	endLabel = null
	seekBar = null
	fullLabel = null
	clickShield = null
	keepScreenOn(false)
	// The overlay is removed from its parent before the LibVLC instance is released.
	val host = vlcHost
	vlcHost = null
	if (host != null) {
		try {
			val parent = host.parent
			if (parent != null) { (parent as ViewGroup).removeView(host) }
		} catch (e: Throwable) { }
	}
	val lib = vlcLib
	vlcLib = null
	// LibVLC is released last, after the MediaPlayer created from it.
	if (lib != null) {
		try { lib.release() } catch (e: Throwable) { }
	}
	}

// ---------- 主线程同步化辅助 ----------

fun onMainThread(): Boolean {
	// True only when the current thread's Looper is the main Looper; threads with no Looper give
	// false.
	val me = Looper.myLooper()
	return me != null && me == Looper.getMainLooper()
}

fun finishMainGate() {
	val g = mainGate
	if (g != null) { g.countDown() }
}

// 把一项同步工作派到 main 执行并阻塞等待结果。非 main 线程下
// 投到主线程 async + CountDownLatch 阻塞; 已在 main 则直接执行。
fun waitMain(job: String, url: String, topPx: Number, heightPx: Number, ms: Number): Boolean {
	if (onMainThread()) {
		return runMainJob(job, url, topPx, heightPx, ms)
	}
	// A new latch for each off-main call. The posted job catches its own exceptions, so it always
	// counts down. The caller waits without a timeout, and if the wait is interrupted it returns
	// whatever mainOk holds, possibly still false.
	mainGate = CountDownLatch(1)
	mainOk = false
	UTSAndroid.getDispatcher("main").async({ _ ->
		try { mainOk = runMainJob(job, url, topPx, heightPx, ms) } catch (e: Throwable) { mainOk = false }
		finishMainGate()
	})
	val g = mainGate
	if (g != null) { try { g.await() } catch (e: Throwable) { } }
	return mainOk
}

// 实际的同步工作, 必须在 main 调用
fun runMainJob(job: String, url: String, topPx: Number, heightPx: Number, ms: Number): Boolean {
	// Dispatches on the job name, and unknown names return false. play, pause and seek return true
	// even with no player, and seek ignores negative ms.
	if (job == "attach") { return attachOnMain(url, topPx, heightPx) }
	if (job == "detach") { clearPlayer(); setPlayOrientation(false); return true }
	if (job == "play") { val mp = vlcMp; if (mp != null) { mp.play() } ; return true }
	if (job == "pause") { val mp = vlcMp; if (mp != null) { mp.pause() } ; return true }
	if (job == "seek") { val mp = vlcMp; if (mp != null && ms.compareTo(0.0) >= 0) { mp.time = ms.toLong() } ; return true }
	if (job == "resize") { return resizeOnMain(topPx, heightPx) }
	return false
}

// 把 vlcHost 的 frame 设为给定 top/height 并重跑 updateVideoSurfaces + 控件置顶, 用于内嵌还原/全屏
fun applyHostFrame(topPx: Number, heightPx: Number): Boolean {
	// Rejects heights of 1 px or less. The overlay gets full width, the given height and a top
	// margin, VLC is told to refit its surfaces, and the tap layer and bar are raised above the
	// video.
	val host = vlcHost
	if (host != null && heightPx.compareTo(1.0) > 0) {
		val newLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx.toInt())
		newLp.topMargin = topPx.toInt()
		host.setLayoutParams(newLp)
		host.requestLayout()
		val mp = vlcMp
		if (mp != null) {
			try { mp.updateVideoSurfaces() } catch (e: Throwable) { }
		}
		bringChromeToFront()
		return true
	}
	return false
}

// ---------- 布局 / 全屏 ----------

fun screenHeightPx(): Number {
	val ua = UTSAndroid.getUniActivity() ?: return 0.0
	return ua.resources.displayMetrics.heightPixels.toDouble()
}

/**
 * Reads the platform status_bar_height dimension and gives 0 when the resource id is not found.
 */
fun statusBarPx(): Number {
	val ua = UTSAndroid.getUniActivity() ?: return 0.0
	val res = ua.resources
	val id = res.getIdentifier("status_bar_height", "dimen", "android")
	if (id > 0) { return res.getDimensionPixelSize(id).toDouble() }
	return 0.0
}

fun bringChromeToFront() {
	val host = vlcHost ?: return
	val shield = clickShield
	// The shield is raised before the bar, so the bar ends up above it and stays clickable.
	if (shield != null) { shield.bringToFront() }
	val bar = controlBar
	if (bar != null) { bar.bringToFront() }
}

/**
 * With decor height 2400, status bar 72 and density 3, an embeddedTop of 0 becomes 72+144=216 and
 * the height becomes 2184. It returns false when the available height is not above top+1.
 */
fun fitEmbeddedToDecor(): Boolean {
	var h = screenHeightPx()
	val d = watchedDecor
	if (d != null) { val dh = d.height.toDouble(); if (dh > 1.0) { h = dh } }
	val sb = statusBarPx()
	var top: Number = embeddedTop
	// embeddedTop 未设或低于状态栏时, 退到状态栏下一个保守头部底(~48dp)
	if (top.compareTo(sb) < 0) {
		top = sb.plus(dpInt(48.0))
	}
	if (h.compareTo(top.plus(1.0)) <= 0) {
		return false
	}
	val newH = h.minus(top)
	embeddedTop = top
	embeddedHeight = newH
	return applyHostFrame(top, newH)
}

/**
 * Leaves fullscreen and clamps the stored frame. With screen 2400, embeddedTop 600 and
 * embeddedHeight 0 or 3000, the height becomes 1800. If the screen height is unknown (≤1), the
 * stored height is used as it is.
 */
fun restoreEmbedded(): Boolean {
	fullscreenOn = false
	val h = screenHeightPx()
	val top = statusBarPx()
	var restoreTop: Number = top.plus(dpInt(48.0))
	if (embeddedTop.compareTo(top) >= 0) { restoreTop = embeddedTop }
	var restoreHeight = embeddedHeight
	if (h.compareTo(1.0) > 0) {
		val fallbackHeight = h.minus(restoreTop)
		if (restoreHeight.compareTo(1.0) <= 0 || restoreHeight.compareTo(fallbackHeight) > 0) {
			restoreHeight = fallbackHeight
		}
	}
	embeddedTop = restoreTop
	embeddedHeight = restoreHeight
	return applyHostFrame(restoreTop, restoreHeight)
}

// 播放期间保持屏幕常亮; on=true 加 FLAG_KEEP_SCREEN_ON, false 清除(clearPlayer 统一还原).
fun keepScreenOn(on: Boolean) {
	val ua = UTSAndroid.getUniActivity() ?: return
	// Returns without change when the activity has no window.
	val win: Window = ua.getWindow() ?: return
	if (on) {
		win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	} else {
		win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}
}

// 全屏: 以 decor 高度(无则屏高)铺满, 顶距 0。
fun applyFullscreen(): Boolean {
	// Prefers the watched decor's height and falls back to the display height; it fails when both
	// are 1 px or less.
	var h: Number = 0.0
	val d = watchedDecor
	if (d != null) { h = d.height.toDouble() }
	if (h.compareTo(1.0) <= 0) {
		h = screenHeightPx()
	}
	if (h.compareTo(1.0) <= 0) { return false }
	return applyHostFrame(0.0, h)
}

// ---------- resize(主线程) ----------

fun resizeOnMain(topPx: Number, heightPx: Number): Boolean {
	// The given frame is accepted when top is at least the status bar, the height exceeds 1, and
	// the bottom fits within screen height plus 2 px (or the screen height is unknown). With
	// status bar 72, screen 2400, top 300 and height 700, the bottom is 1000, so the frame is
	// stored and applied. With top 0 the stored frame is used if one exists.
	val sh = screenHeightPx()
	val sb = statusBarPx()
	val embeddedHeightKnown = topPx.compareTo(sb) >= 0 && heightPx.compareTo(1.0) > 0
	val embeddedFrameLooksAuthoritative = embeddedHeightKnown &&
		(sh.compareTo(1.0) <= 0 ||
		 topPx.plus(heightPx).compareTo(sh.plus(2.0)) <= 0)
	if (embeddedFrameLooksAuthoritative) {
		embeddedTop = topPx
		embeddedHeight = heightPx
	}
	// 全屏态忽略传入尺寸, 按整屏铺满.
	if (fullscreenOn) {
		// An accepted frame is still recorded above, so leaving fullscreen restores to it.
		return applyFullscreen()
	}
	// JS 给的视频区域是权威内嵌尺寸; 全屏只走 applyFullscreen.
	if (embeddedFrameLooksAuthoritative) {
		return applyHostFrame(topPx, heightPx)
	}
	if (embeddedHeight.compareTo(1.0) > 0) {
		// JS 给的尺寸不可信时退回上次已知内嵌尺寸.
		return applyHostFrame(embeddedTop, embeddedHeight)
	}
	// With no usable stored frame, the given values are applied anyway; applyHostFrame still
	// rejects heights of 1 px or less.
	return applyHostFrame(topPx, heightPx)
}

// ---------- 复合 UI 构建 ----------

fun makeHudLabel(text: String): TextView? {
	// Returns null without an activity, and buildControls then skips that label.
	val ua = UTSAndroid.getUniActivity() ?: return null
	val t = TextView(ua)
	t.text = text
	t.setTextColor(Color.parseColor("#C4B79A"))
	t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
	t.gravity = Gravity.CENTER
	return t
}

fun buildControls(host: FrameLayout) {
	// Without an activity nothing is built, and the globals keep the nulls left by clearPlayer.
	val ua = UTSAndroid.getUniActivity() ?: return

  // 底部半透明控制条(一行: 播放 | 时间 | 拖动条 | 结束 | 全屏), 默认隐藏。
var bar = LinearLayout(ua)
	bar.orientation = LinearLayout.HORIZONTAL
	bar.gravity = Gravity.CENTER_VERTICAL
	bar.setBackgroundColor(Color.parseColor("#E6161410"))
	val pad = dpInt(12.0)
	bar.setPadding(pad, dpInt(8.0), pad, dpInt(16.0))
	// Starts hidden, matching the controlsVisible=false set by clearPlayer.
	bar.visibility = View.GONE

	// 播放/暂停
	val playBtn = TextView(ua)
	playBtn.text = "暂停"
	playBtn.setTextColor(Color.parseColor("#F3E6C8"))
	playBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
	playBtn.gravity = Gravity.CENTER
	playBtn.setClickable(true)
	playBtn.setOnClickListener(PlayClick())
	bar.addView(playBtn, LinearLayout.LayoutParams(dpInt(52.0), LinearLayout.LayoutParams.WRAP_CONTENT))

	// 当前时间
	val curT = makeHudLabel("00:00")
	if (curT != null) {
		bar.addView(curT, LinearLayout.LayoutParams(dpInt(64.0), LinearLayout.LayoutParams.WRAP_CONTENT))
	}

	// 拖动进度条
	val sb = SeekBar(ua)
	sb.max = 1
	val bright = ColorStateList.valueOf(Color.parseColor("#D7B07A"))
	sb.progressTintList = bright
	sb.thumbTintList = ColorStateList.valueOf(Color.parseColor("#F3E6C8"))
	sb.setOnSeekBarChangeListener(SeekListen())
	// Zero width with weight 1 lets the seek bar take whatever width the fixed-size cells leave.
	bar.addView(sb, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))

	// 结束时间
	val endT = makeHudLabel("00:00")
	if (endT != null) {
		bar.addView(endT, LinearLayout.LayoutParams(dpInt(64.0), LinearLayout.LayoutParams.WRAP_CONTENT))
	}

	val fullBtn = TextView(ua)
	fullBtn.text = "全屏"
	fullBtn.setTextColor(Color.parseColor("#F3E6C8"))
	fullBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
	fullBtn.gravity = Gravity.CENTER
	fullBtn.setClickable(true)
	fullBtn.setOnClickListener(FullClick())
	bar.addView(fullBtn, LinearLayout.LayoutParams(dpInt(52.0), LinearLayout.LayoutParams.WRAP_CONTENT))

	val barLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
	barLp.gravity = Gravity.BOTTOM
	host.addView(bar, barLp)

	controlBar = bar
	playLabel = playBtn
	timeLabel = curT
	endLabel = endT
	seekBar = sb
	fullLabel = fullBtn
	}

fun watchDecor(decor: View) {
	// Unwatching first keeps at most one layout listener registered.
	unwatchDecor()
	lastDecorW = decor.width
	lastDecorH = decor.height
	val l = DecorWatch()
	decor.getViewTreeObserver().addOnGlobalLayoutListener(l)
	decorWatch = l
	watchedDecor = decor
}

fun attachOnMain(url: String, topPx: Number, heightPx: Number): Boolean {
	// Tears down any existing player first, so attaching again replaces the old one.
	clearPlayer()
	val ua = UTSAndroid.getUniActivity() ?: return false
	try {
		embeddedTop = topPx
		embeddedHeight = heightPx
		fullscreenOn = false
		val opts = ArrayList<String>()
		// Network caching 2000 ms, file caching 1500 ms, audio time-stretch disabled.
		opts.add("--network-caching=2000")
		opts.add("--file-caching=1500")
		opts.add("--no-audio-time-stretch")
		val lib = LibVLC(ua, opts)
		vlcLib = lib
		val mp = MediaPlayer(lib)
		vlcMp = mp

		// 根挂载容器
		val htmlHost = FrameLayout(ua)
		vlcHost = htmlHost
		htmlHost.setBackgroundColor(Color.BLACK)
		val videoLayout = VLCVideoLayout(ua)
		videoLayout.setBackgroundColor(Color.BLACK)
		htmlHost.addView(videoLayout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

		// 点击盾
		val shield = View(ua)
		shield.setBackgroundColor(Color.TRANSPARENT)
		shield.setClickable(true)
		shield.setOnClickListener(PlayerClick())
		htmlHost.addView(shield, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
		clickShield = shield

		// 复合 UI 控件
		buildControls(htmlHost)

		// 挂上 decor 根 + 跟随根布局
		val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx.toInt())
		lp.topMargin = topPx.toInt()
		val decor = ua.getWindow().getDecorView() as ViewGroup
		decor.addView(htmlHost, lp)
		// Raised so the overlay draws above the decor's existing children.
		htmlHost.bringToFront()
		watchDecor(decor)

		// 绑定 surface + 播放, 硬解优先。播放期间 sensor 跟随旋转。
		mp.attachViews(videoLayout, null, false, true)
		val media = Media(lib, Uri.parse(url))
		// Hardware decoding is enabled without being forced.
		media.setHWDecoderEnabled(true, false)
		mp.setMedia(media)
		// The local Media handle is released right after being handed to the player.
		media.release()
		mp.play()
		keepScreenOn(true)
		setPlayOrientation(true)
	} catch (e: Throwable) {
		// Any failure during setup tears down the partial state, locks the screen back to portrait
		// and reports false.
		clearPlayer()
		setPlayOrientation(false)
		return false
	}
	// Surfaces are refit once more after setup; a failure here does not change the true result.
	try { vlcMp?.updateVideoSurfaces() } catch (ignore: Throwable) { }
	return true
}

// ========== 公共导出 API(同步) ==========
// 凡触及 VLC/视图的操作统一用 waitMain 投到主线程并阻塞等结果。

fun attachPlayer(url: String, topPx: Number, heightPx: Number): Boolean {
	// Empty URLs and heights of 1 px or less are rejected before any hop to the main thread.
	if (url.length == 0 || heightPx.compareTo(1.0) <= 0) {
		return false
	}
	return waitMain("attach", url, topPx, heightPx, 0.0)
}

fun detachPlayer() {
	waitMain("detach", "", 0.0, 0.0, 0.0)
}

fun playPlayer() {
	waitMain("play", "", 0.0, 0.0, 0.0)
}

fun pausePlayer() {
	waitMain("pause", "", 0.0, 0.0, 0.0)
}

fun seekPlayer(ms: Number) {
	// Negative positions are dropped here, before the hop to the main thread.
	if (ms.compareTo(0.0) < 0) {
		return
	}
	waitMain("seek", "", 0.0, 0.0, ms)
}

fun resizePlayer(topPx: Number, heightPx: Number): Boolean {
	if (heightPx.compareTo(1.0) <= 0) {
		return false
	}
	// 直接交给 waitMain, 在主线程读取最新状态后判断。
	return waitMain("resize", "", topPx, heightPx, 0.0)
}

// 注册布局变化回调
fun onPlayerLayout(callback: () -> Unit) {
	layoutCb = callback
}

fun playerTimeMs(): Number {
	// Each readback returns 0 or false when no player exists or the query throws.
	val mp = vlcMp ?: return 0.0
	try { return mp.time.toDouble() } catch (e: Throwable) { }
	return 0.0
}

fun playerDurationMs(): Number {
	val mp = vlcMp ?: return 0.0
	try { return mp.length.toDouble() } catch (e: Throwable) { }
	return 0.0
}

fun playerIsPlaying(): Boolean {
	val mp = vlcMp ?: return false
	try { return mp.isPlaying } catch (e: Throwable) { }
	return false
}

// ========== JS 同步镜像(渲染 runtime 直接调用, 返回原值不包 Promise) ==========
// 与上面公共导出 API 同一实现。
fun attachPlayerByJs(url: String, topPx: Number, heightPx: Number): Boolean {
	// The ByJs functions forward directly to the matching public functions.
	return attachPlayer(url, topPx, heightPx)
}

fun detachPlayerByJs() {
	detachPlayer()
}

fun playPlayerByJs() {
	playPlayer()
}

fun pausePlayerByJs() {
	pausePlayer()
}

fun seekPlayerByJs(ms: Number) {
	seekPlayer(ms)
}

fun resizePlayerByJs(topPx: Number, heightPx: Number): Boolean {
	return resizePlayer(topPx, heightPx)
}

fun onPlayerTap(callback: () -> Unit) {
	tapCb = callback
}

fun onPlayerTapByJs(callback: UTSCallback) {
	// Wraps the callback in fnJS only once, so later registrations reuse the same function object.
	if (callback.fnJS == null) {
		callback.fnJS = fun() { callback.invoke() }
	}
	onPlayerTap(callback.fnJS as () -> Unit)
}

// jsx / layout
fun onPlayerLayoutByJs(callback: UTSCallback) {
	if (callback.fnJS == null) {
		callback.fnJS = fun() { callback.invoke() }
	}
	onPlayerLayout(callback.fnJS as () -> Unit)
}

// jsx / readback
fun playerTimeMsByJs(): Number {
	return playerTimeMs()
}

fun playerDurationMsByJs(): Number {
	return playerDurationMs()
}

fun playerIsPlayingByJs(): Boolean {
	return playerIsPlaying()
}
