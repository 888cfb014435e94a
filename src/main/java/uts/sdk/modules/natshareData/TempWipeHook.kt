/*
 * Subclasses Thread so that start() runs clearOpenPlayTemp on its own thread.
 */
package uts.sdk.modules.natshareData

/** 线程运行时清理临时目录。 */
open class TempWipeHook : Thread() {
        override fun run() {
        clearOpenPlayTemp()
    }
}
