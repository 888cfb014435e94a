// Stand-in for the app runtime's io.dcloud.uts library (not served by any registry): only the
// members this plug-in calls. The host (or a test, or the start example) hands it the app context
// and the page's activity.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UTSAndroid {
    private var appContext: Context? = null
    private var uniActivity: Activity? = null

    fun setAppContext(ctx: Context?) {
        appContext = ctx
    }

    fun setUniActivity(activity: Activity?) {
        uniActivity = activity
    }

    fun getAppContext(): Context? {
        return appContext ?: android.app.ActivityThread.currentApplication()
    }

    fun getUniActivity(): Activity? {
        return uniActivity
    }

    fun getDispatcher(name: String): UTSDispatcher {
        return UTSDispatcher(name)
    }
}

/** "main" posts to the main Looper; any other name runs each task at once on a thread of its own. */
class UTSDispatcher(val name: String) {
    fun async(action: (Any?) -> Unit) {
        if (name == "main") {
            Handler(Looper.getMainLooper()).post { action(null) }
            return
        }
        val t = Thread({ action(null) }, "uts-" + name)
        t.isDaemon = true
        t.start()
    }
}
