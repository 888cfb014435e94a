/*
 * Reacts to layout passes of watchedDecor. When its size changes, it re-fits the fullscreen or
 * embedded layout, refreshes the VLC surfaces and then notifies layoutCb on the io dispatcher.
 */
package uts.sdk.modules.natsharePlayer

import android.view.ViewTreeObserver
import io.dcloud.uts.UTSAndroid

open class DecorWatch : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
        if (watchedDecor == null || vlcHost == null) {
            return
        }
        val dw = watchedDecor!!.getWidth()
        val dh = watchedDecor!!.getHeight()
        // Sizes under 2 px are skipped without being recorded, so a later real size still
        // triggers.
        if (dw < 2 || dh < 2) {
            return
        }
        // For example, a size of 1080x2340 reported twice in a row runs the work only once.
        if (dw == lastDecorW && dh == lastDecorH) {
            return
        }
        lastDecorW = dw
        lastDecorH = dh
        if (fullscreenOn) {
            applyFullscreen()
        } else {
            fitEmbeddedToDecor()
        }
        if (vlcMp != null) {
            // Surface errors are swallowed so layoutCb is still notified.
            try {
                vlcMp!!.updateVideoSurfaces()
            } catch (e: Throwable) {
                null
            }
        }
        UTSAndroid.getDispatcher("io").async({ _ ->
            if (layoutCb != null) {
                layoutCb!!()
            }
        })
    }

    }
