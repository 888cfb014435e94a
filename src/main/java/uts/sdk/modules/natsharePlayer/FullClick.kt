/*
 * Each tap flips the shared fullscreenOn flag, applies fullscreen or restores the embedded layout,
 * and then redraws the HUD.
 */
package uts.sdk.modules.natsharePlayer

import android.view.View

open class FullClick : View.OnClickListener {
        override fun onClick(v: View?) {
        fullscreenOn = !fullscreenOn
        if (fullscreenOn) {
            applyFullscreen()
        } else {
            restoreEmbedded()
        }
        refreshHud()
    }

    }
