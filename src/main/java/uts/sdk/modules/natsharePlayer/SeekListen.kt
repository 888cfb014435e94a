/*
 * Lets the user seek with a SeekBar. While a drag is in progress, the shared scrubbing flag is
 * true and only the time label changes. On release, the bar's progress is passed to setTime as
 * milliseconds.
 */
package uts.sdk.modules.natsharePlayer

import android.widget.SeekBar

open class SeekListen : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only drags by the user change the label here.
        if (!fromUser) {
            return
        }
        if (timeLabel != null) {
            timeLabel!!.setText(formatClock(progress.toDouble()))
        }
    }
    override fun onStartTrackingTouch(bar: SeekBar) {
        scrubbing = true
    }
    override fun onStopTrackingTouch(bar: SeekBar) {
        scrubbing = false
        if (vlcMp != null) {
            vlcMp!!.setTime(bar.getProgress().toLong())
        }
        refreshHud()
    }

    }
