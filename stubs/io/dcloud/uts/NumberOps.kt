// Stand-in for the app runtime's io.dcloud.uts library: script number and string semantics
// (every Number is a double) as operator extensions. Not named Number.kt: NumberKt is the Java
// class beside it.
package io.dcloud.uts

operator fun Number.plus(other: Number): Number = NumberKt.plus(this, other)
operator fun Number.minus(other: Number): Number = NumberKt.minus(this, other)
operator fun Number.times(other: Number): Number = NumberKt.times(this, other)
operator fun Number.div(other: Number): Number = NumberKt.div(this, other)
operator fun Number.rem(other: Number): Number = NumberKt.rem(this, other)
operator fun Number.compareTo(other: Number): Int = NumberKt.compareTo(this, other)

fun numberEquals(a: Number, b: Number): Boolean = NumberKt.numberEquals(a, b)

/** Leading integer of the text, NaN when there is none. */
fun parseInt(s: String): Number {
    val m = Regex("^\\s*([+-]?\\d+)").find(s) ?: return Double.NaN
    return m.groupValues[1].toDouble()
}

/** Whole numbers print without ".0", as a script's toString(radix) does. */
fun Any.toString(radix: Number): String {
    if (this !is Number) return this.toString()
    val d = this.toDouble()
    if (!d.isNaN() && !d.isInfinite() && d == Math.floor(d) && Math.abs(d) < 9.0E18) {
        return java.lang.Long.toString(d.toLong(), radix.toInt())
    }
    return d.toString()
}

fun String.charAt(index: Number): String {
    val i = index.toInt()
    return if (i >= 0 && i < length) this[i].toString() else ""
}

fun String.indexOf(search: String, fromIndex: Number = 0): Number {
    return (this as CharSequence).indexOf(search, fromIndex.toInt().coerceAtLeast(0))
}

fun String.lastIndexOf(search: String): Number {
    return (this as CharSequence).lastIndexOf(search)
}

/** Script substring: both ends clamped to the text, and swapped when start passes end. */
fun String.substring(start: Number, end: Number = length): String {
    var a = start.toDouble()
    var b = end.toDouble()
    if (a.isNaN()) a = 0.0
    if (b.isNaN()) b = 0.0
    val s = a.coerceIn(0.0, length.toDouble()).toInt()
    val e = b.coerceIn(0.0, length.toDouble()).toInt()
    val text: CharSequence = this
    return if (s <= e) text.substring(s, e) else text.substring(e, s)
}

fun String.toLowerCase(): String = lowercase()
