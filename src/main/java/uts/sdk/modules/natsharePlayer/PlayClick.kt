/*
 * A tap pauses the player if it is playing and plays it otherwise. With no player the tap does
 * nothing and the HUD is not refreshed.
 */
package uts.sdk.modules.natsharePlayer

import android.view.View

open class PlayClick : View.OnClickListener {
        override fun onClick(v: View?) {
        if (vlcMp == null) {
            return
        }
        // Player exceptions are swallowed so refreshHud still runs.
        try {
            if (vlcMp!!.isPlaying()) {
                vlcMp!!.pause()
            } else {
                vlcMp!!.play()
            }
        } catch (e: Throwable) {
            null
        }
        refreshHud()
    }

    }
