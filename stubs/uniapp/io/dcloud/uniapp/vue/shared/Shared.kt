// Stands in for io.dcloud.uniapp.vue.shared: the display, class and style normalisers the render
// functions call, and JS truthiness.
package io.dcloud.uniapp.vue.shared

import io.dcloud.uts.JSON
import io.dcloud.uts.toString

/** toDisplayString: null is "", numbers print as in JS, objects and arrays as JSON. */
fun _tD(v: Any?): String = when (v) {
    null -> ""
    is String -> v
    is Number, is Boolean -> v.toString(10)
    else -> JSON.stringify(v)
}

/** normalizeClass: strings, arrays of them, and maps whose truthy entries name classes. */
fun _nC(v: Any?): String = when (v) {
    is String -> v.trim()
    is Collection<*> -> v.map { _nC(it) }.filter { it != "" }.joinToString(" ")
    is kotlin.collections.Map<*, *> -> v.filter { isTrue(it.value) }.keys.joinToString(" ")
    else -> ""
}

/** normalizeStyle: a style map, or the maps of an array merged in order. */
fun _nS(v: Any?): Any = when (v) {
    is Collection<*> -> io.dcloud.uts.Map<String, Any?>().apply { v.forEach { s -> (_nS(s) as? kotlin.collections.Map<*, *>)?.forEach { put(it.key as String, it.value) } } }
    is kotlin.collections.Map<*, *> -> v
    else -> io.dcloud.uts.Map<String, Any?>()
}

/** JS truthiness: null, false, 0, NaN and "" are false. */
fun isTrue(v: Any?): Boolean = when (v) {
    null -> false
    is Boolean -> v
    is Number -> v.toDouble().let { it != 0.0 && !it.isNaN() }
    is String -> v != ""
    else -> true
}
