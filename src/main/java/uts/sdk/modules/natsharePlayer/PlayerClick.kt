package uts.sdk.modules.natsharePlayer

import android.view.View

open class PlayerClick : View.OnClickListener {
        /**
         * Any click on this view toggles the controls and tells the page of the tap.
         */
        override fun onClick(v: View?) {
        toggleControls()
        tapCb?.invoke()
    }

    }
