package uts.sdk.modules.natsharePlayer

import android.view.View

open class PlayerClick : View.OnClickListener {
        /**
         * Any click on this view only toggles the controls.
         */
        override fun onClick(v: View?) {
        toggleControls()
    }

    }
