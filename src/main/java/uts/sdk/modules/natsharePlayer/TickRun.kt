/*
 * Refreshes the HUD, then reschedules itself every 400 ms while the controls stay visible.
 */
package uts.sdk.modules.natsharePlayer

open class TickRun : Runnable {
        override fun run() {
        refreshHud()
        if (controlsVisible && tickHandler != null && tickRun != null) {
            tickHandler!!.postDelayed(tickRun!!, 400)
        }
    }

    }
