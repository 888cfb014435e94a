/*
 * Keeps the app running as a foreground service that shows a notification on a low-importance
 * channel. Binding is refused, because onBind returns null, and every start returns
 * START_NOT_STICKY.
 */
package uts.sdk.modules.natshareData

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

open class LinkService : Service() {
	//开启前台 service
	override fun onStartCommand(_intent : Intent, _flags : Int, _startId : Int) : Int {
		// 获取通知
		val n: Notification
		val noteId: Int
		try {
			ensureChannel(this, CHANNEL_LINK, "连接保持", NotificationManager.IMPORTANCE_LOW)
			n = buildNotice(this, CHANNEL_LINK, "NatShare", "正在保持连接，可接收新消息", true)
			noteId = NOTE_LINK
		} catch (e: Throwable) {
			// If the channel or notification cannot be built, the service stops itself rather than
			// run without a notice.
			try { stopSelf(); } catch (_: Throwable) { }
			return Service.START_NOT_STICKY
		}
		// 保留 try 首个类型，失败降级到 startForeground；全失败再 stopSelf 防崩。
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				startForeground(noteId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
			} else {
				startForeground(noteId, n);
			}
		} catch (e: Throwable) {
			// If the typed call throws, this retries without a type, and if that also throws, the
			// service stops itself.
			try { startForeground(noteId, n); }
			catch (e2: Throwable) { try { stopSelf(); } catch (_: Throwable) { } }
		}
		return Service.START_NOT_STICKY
	}

	override fun onDestroy() {
		stopForeground(true);
	}

	override fun onBind(_intent : Intent) : IBinder? {
		return null
	}
}
