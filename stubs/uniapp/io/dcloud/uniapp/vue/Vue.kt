// Stands in for the uni-app x Vue runtime (io.dcloud.uniapp.vue): refs, computed, watch, the
// component instance with its lifecycle hooks, and the render helpers that build a plain element
// tree (VNode) for the page host in io.dcloud.uniapp.host.
package io.dcloud.uniapp.vue

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.numberEquals

/** A JS-style change: equality for strings, numbers and booleans, identity for objects. */
internal fun hasChanged(old: Any?, new: Any?): Boolean = when {
    old is Number && new is Number -> !numberEquals(old, new)
    old is String || old is Boolean -> old != new
    else -> old !== new
}

open class Ref<T>(initial: T) {
    internal val watchers = ArrayList<() -> Unit>()
    var value: T = initial
        set(v) {
            val changed = hasChanged(field, v)
            field = v
            if (changed) watchers.toList().forEach { it() }
        }
}

fun <T> ref(value: T): Ref<T> = Ref(value)

/** Recomputed on each read; the page host renders again after every event and when the loop idles. */
class ComputedRef<T>(private val getter: () -> T) {
    val value: T get() = getter()
}

fun <T> computed(getter: () -> T): ComputedRef<T> = ComputedRef(getter)

/** Like Vue's default (flush "pre") watcher: the callback runs once per loop turn after the value changed. */
fun <T> watch(source: Ref<T>, callback: (T) -> Unit) {
    var seen = source.value
    var queued = false
    source.watchers.add {
        if (!queued) {
            queued = true
            UTSEventLoop.post {
                queued = false
                val now = source.value
                if (hasChanged(seen, now)) { seen = now; callback(now) }
            }
        }
    }
}

open class ComponentInternalInstance {
    /** The page (set by the Page constructor). */
    var proxy: Any? = null
    val renderCache: UTSArray<Any?> = UTSArray()
    internal val hooks = HashMap<String, MutableList<Function<*>>>()

    internal fun addHook(name: String, hook: Function<*>) {
        hooks.getOrPut(name) { ArrayList() }.add(hook)
    }

    internal fun hooksOf(name: String): List<Function<*>> = hooks[name]?.toList() ?: emptyList()
}

/** The instance whose setup is running (set by the page host). */
internal var setupInstance: ComponentInternalInstance? = null

fun getCurrentInstance(): ComponentInternalInstance? = setupInstance

internal fun addHookToCurrent(name: String, hook: Function<*>) {
    val ins = setupInstance ?: throw IllegalStateException("$name called outside setup")
    ins.addHook(name, hook)
}

fun onMounted(hook: () -> Unit) = addHookToCurrent("onMounted", hook)

fun onUnmounted(hook: () -> Unit) = addHookToCurrent("onUnmounted", hook)

typealias CreateVueComponent = Any

object Fragment

internal object Comment

/** An element of the rendered tree: a tag (or Fragment/Comment), its props and its children. */
class VNode(val type: Any, val props: kotlin.collections.Map<String, Any?>?, val children: Any?) {
    /** Set by the page host when it lays out a rendered tree. */
    var parent: VNode? = null
    var number: Int = 0
    val tag: String get() = type as? String ?: if (type === Fragment) "#fragment" else "#comment"
    val isComment: Boolean get() = type === Comment
}

fun _cE(type: Any, props: kotlin.collections.Map<String, Any?>? = null, children: Any? = null, patchFlag: Number = 0, dynamicProps: UTSArray<String>? = null): VNode =
    VNode(type, props, children)

fun _cC(text: String, asBlock: Boolean = false): VNode = VNode(Comment, null, text)

object RenderHelpers {
    fun <T> renderList(src: UTSArray<T>, item: (T, Number, Number, Any?) -> Any): UTSArray<Any> {
        val out = UTSArray<Any>()
        src.toList().forEachIndexed { i, v -> out.add(item(v, i, i, null)) }
        return out
    }

    /** v-for over a number n gives the values 1..n, with indexes 0..n-1. */
    fun renderList(src: Number, item: (Number, Number, Number, Any?) -> Any): UTSArray<Any> {
        val out = UTSArray<Any>()
        for (i in 0 until src.toInt()) out.add(item(i + 1, i, i, null))
        return out
    }
}

/** An event handler with modifiers ("stop" ends the bubbling of the event at this element). */
class ModifiedHandler(val fn: Function<*>, val modifiers: List<String>) : Function<Any?>

fun withModifiers(fn: Function<*>, modifiers: UTSArray<String>): Function<*> = ModifiedHandler(fn, modifiers.toList())

/** Merges style maps: the app's (parent) first, the page's rules over them, per selector. */
fun _nCS(styles: UTSArray<out kotlin.collections.Map<String, Any?>>, parent: UTSArray<out kotlin.collections.Map<String, Any?>> = UTSArray()): io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, Any>>> {
    val out = io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, Any>>>()
    for (sheet in parent.toList() + styles.toList()) {
        for ((selector, rules) in sheet) {
            val merged = out.getOrPut(selector) { io.dcloud.uts.Map() }
            for ((cond, decls) in (rules as kotlin.collections.Map<*, *>)) {
                val target = merged.getOrPut(cond as String) { io.dcloud.uts.Map() }
                for ((k, v) in (decls as kotlin.collections.Map<*, *>)) target[k as String] = v!!
            }
        }
    }
    return out
}

/** Parses a declaration block into the per-condition form; plain declarations sit under "". */
fun _pS(style: kotlin.collections.Map<String, Any>): io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, Any>> =
    io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, Any>>().apply {
        put("", io.dcloud.uts.Map<String, Any>().apply { putAll(style) })
    }

fun _nP(props: kotlin.collections.Map<String, Any?>): io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, Any?>> =
    io.dcloud.uts.Map<String, io.dcloud.uts.Map<String, Any?>>().apply {
        for ((k, v) in props) put(k, io.dcloud.uts.Map<String, Any?>().apply { put("type", v) })
    }
