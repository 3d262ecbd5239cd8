// Stands in for the UTS number type: kotlin.Number operands mixed freely, with JS arithmetic
// (integral results normalised to Int, real division) and JS printing ("28", not "28.0"),
// plus Math, parseInt/parseFloat/isNaN and numberEquals.
package io.dcloud.uts

import java.math.BigDecimal
import java.math.RoundingMode

private fun Number.isIntegral() = this is Int || this is Long || this is Short || this is Byte

internal fun jsNum(v: Long): Number = if (v >= Int.MIN_VALUE && v <= Int.MAX_VALUE) v.toInt() else v

internal fun jsNum(v: Double): Number =
    if (v % 1.0 == 0.0 && v >= Int.MIN_VALUE && v <= Int.MAX_VALUE && !(v == 0.0 && 1.0 / v < 0)) v.toInt() else v

/** Number to text as JavaScript prints it. */
internal fun jsFormat(n: Number): String {
    if (n.isIntegral()) return n.toString()
    val d = n.toDouble()
    return when {
        d.isNaN() -> "NaN"
        d.isInfinite() -> if (d > 0) "Infinity" else "-Infinity"
        d == 0.0 -> "0"
        d % 1.0 == 0.0 && kotlin.math.abs(d) < 1e21 -> BigDecimal(d).toPlainString()
        kotlin.math.abs(d) >= 1e-6 && kotlin.math.abs(d) < 1e21 -> BigDecimal(d.toString()).stripTrailingZeros().toPlainString()
        else -> {
            val (m, e) = d.toString().split('E').let { it[0].removeSuffix(".0") to it[1].toInt() }
            m + "e" + (if (e >= 0) "+" else "") + e
        }
    }
}

private inline fun arith(a: Number, b: Number, long: (Long, Long) -> Long, double: (Double, Double) -> Double): Number {
    if (a.isIntegral() && b.isIntegral()) {
        try { return jsNum(long(a.toLong(), b.toLong())) } catch (_: ArithmeticException) {}
    }
    return jsNum(double(a.toDouble(), b.toDouble()))
}

operator fun Number.plus(other: Number): Number = arith(this, other, java.lang.Math::addExact) { x, y -> x + y }

operator fun Number.plus(other: String?): String = jsFormat(this) + other

operator fun Number.minus(other: Number): Number = arith(this, other, java.lang.Math::subtractExact) { x, y -> x - y }

/**
 * An integral zero times a negative integer gives 0 here, where JS gives -0.
 */
operator fun Number.times(other: Number): Number = arith(this, other, java.lang.Math::multiplyExact) { x, y -> x * y }

operator fun Number.div(other: Number): Number = jsNum(this.toDouble() / other.toDouble())

operator fun Number.inc(): Number = this + 1

/**
 * Through Double.compareTo, NaN ranks greatest and -0 below 0, so a comparison can be true where
 * JS gives false.
 */
operator fun Number.compareTo(other: Number): Int =
    if (this.isIntegral() && other.isIntegral()) this.toLong().compareTo(other.toLong())
    else this.toDouble().compareTo(other.toDouble())

fun numberEquals(a: Any?, b: Any?): Boolean {
    if (a !is Number || b !is Number) return false
    return if (a.isIntegral() && b.isIntegral()) a.toLong() == b.toLong() else a.toDouble() == b.toDouble()
}

fun Number.toString(radix: Number): String {
    val r = radix.toInt()
    // A non-integral value with a radix other than 10 prints in decimal here, while JS writes its
    // fraction in that radix.
    if (r == 10 || !(this.isIntegral() || this.toDouble() % 1.0 == 0.0)) return jsFormat(this)
    return java.lang.Long.toString(this.toLong(), r)
}

/** JS String(x) for values typed Any: a String stays as is, a Number prints JS-style. */
fun Any?.toString(radix: Number): String = when (this) {
    null -> "null"
    is String -> this
    is Number -> this.toString(radix)
    is UTSArray<*> -> this.join(",")
    else -> this.toString()
}

fun toString_number_nullable(n: Number?, radix: Number): String = n.toString(radix)

fun Any?.toString_number_nullable(radix: Number): String = this.toString(radix)

fun Number.toFixed(digits: Number): String {
    val d = this.toDouble()
    if (d.isNaN() || d.isInfinite()) return jsFormat(d)
    // Values of 1e21 or more print as plain digits here, where JS toFixed switches to exponent
    // form.
    return BigDecimal(d).setScale(digits.toInt(), RoundingMode.HALF_UP).toPlainString()
}

fun isNaN(n: Number): Boolean = n.toDouble().isNaN()

fun parseInt(s: String): Number {
    val m = Regex("^\\s*([+-]?)(0[xX][0-9a-fA-F]+|\\d+)").find(s) ?: return Double.NaN
    val digits = m.groupValues[2]
    val v = if (digits.length > 2 && (digits[1] == 'x' || digits[1] == 'X')) BigDecimal(java.math.BigInteger(digits.substring(2), 16)) else BigDecimal(digits)
    return jsNum((if (m.groupValues[1] == "-") v.negate() else v).toDouble())
}

fun parseFloat(s: String): Number {
    val m = Regex("^\\s*([+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?))").find(s) ?: return Double.NaN
    val t = m.groupValues[1]
    return jsNum(if (t.endsWith("Infinity")) (if (t.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY) else t.toDouble())
}

object Math {
    fun floor(x: Number): Number = if (x.isIntegral()) x else jsNum(kotlin.math.floor(x.toDouble()))
    fun abs(x: Number): Number = if (x.isIntegral()) jsNum(kotlin.math.abs(x.toLong())) else jsNum(kotlin.math.abs(x.toDouble()))
    fun pow(x: Number, y: Number): Number = jsNum(java.lang.Math.pow(x.toDouble(), y.toDouble()))
    fun random(): Number = java.lang.Math.random()
    fun max(vararg values: Number): Number = values.fold(Double.NEGATIVE_INFINITY as Number) { a, b -> if (b.toDouble().isNaN() || a.toDouble().isNaN()) Double.NaN else if (b > a) b else a }
    fun min(vararg values: Number): Number = values.fold(Double.POSITIVE_INFINITY as Number) { a, b -> if (b.toDouble().isNaN() || a.toDouble().isNaN()) Double.NaN else if (b < a) b else a }
}
