// Stand-in for the app runtime's io.dcloud.uts library: the script-side types this plug-in uses.
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

open class UTSObject

open class UTSError(message: String) : Exception(message)

/** A function of the page; the bridge calls invoke with the arguments in order. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number
        get() = size

    fun push(vararg items: E): Number {
        for (item in items) add(item)
        return size
    }

    /** Removes deleteCount items from start and returns them, as a script array's splice does. */
    fun splice(start: Number, deleteCount: Number): UTSArray<E> {
        val from = start.toInt().coerceIn(0, size)
        val count = deleteCount.toInt().coerceIn(0, size - from)
        val out = UTSArray<E>()
        for (i in 0 until count) out.add(removeAt(from))
        return out
    }
}

fun <E> utsArrayOf(vararg items: E): UTSArray<E> {
    val a = UTSArray<E>()
    for (item in items) a.add(item)
    return a
}
