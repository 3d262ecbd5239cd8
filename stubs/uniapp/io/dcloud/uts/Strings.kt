// Stands in for the UTS string members with JS semantics (padStart, slice, split, replace with a
// RegExp, includes, indexOf, toLowerCase, charCodeAt), encodeURIComponent and RegExp.
package io.dcloud.uts

fun String.padStart(targetLength: Number, padString: String): String {
    val n = targetLength.toInt() - length
    if (n <= 0 || padString.isEmpty()) return this
    return padString.repeat(n / padString.length + 1).substring(0, n) + this
}

fun String.slice(start: Number, end: Number? = null): String {
    val from = relIndex(start, length)
    val to = if (end == null) length else relIndex(end, length)
    return if (from >= to) "" else substring(from, to)
}

fun String.split(separator: String): UTSArray<String> =
    if (separator.isEmpty()) UTSArray(map { it.toString() }) else UTSArray(this.split(separator, ignoreCase = false, limit = 0))

/** With the g flag every match is replaced, otherwise only the first; the replacement is literal text. */
fun String.replace(regExp: UTSRegExp, replacement: String): String {
    val m = regExp.regex.toPattern().matcher(this)
    val r = java.util.regex.Matcher.quoteReplacement(replacement)
    return if (regExp.global) m.replaceAll(r) else m.replaceFirst(r)
}

fun String.includes(searchString: String): Boolean = contains(searchString)

fun String.indexOf(searchString: String): Number = this.indexOf(searchString, 0, false)

fun String.toLowerCase(): String = lowercase()

fun String.charCodeAt(index: Number): Number? = index.toInt().let { if (it in indices) this[it].code else null }

/** JS encodeURIComponent: UTF-8 percent-encoding of everything but A-Z a-z 0-9 - _ . ! ~ * ' ( ). */
fun encodeURIComponent(value: Any?): String? {
    val sb = StringBuilder()
    for (b in value.toString(10).toByteArray(Charsets.UTF_8)) {
        val c = b.toInt() and 0xff
        if (c < 128 && (c.toChar().isLetterOrDigit() || c.toChar() in "-_.!~*'()")) sb.append(c.toChar())
        else sb.append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 15])
    }
    return sb.toString()
}

open class UTSRegExp(pattern: String, flags: String) {
    internal val global = flags.contains('g')
    internal val regex = Regex(pattern, buildSet {
        if (flags.contains('i')) add(RegexOption.IGNORE_CASE)
        if (flags.contains('m')) add(RegexOption.MULTILINE)
    })

    fun test(string: String): Boolean = regex.containsMatchIn(string)

    /** The match and its groups (a group that took no part is null), or null when nothing matches. */
    fun exec(string: String): UTSArray<String?>? {
        val m = regex.find(string) ?: return null
        return UTSArray(m.groups.map { it?.value })
    }
}
