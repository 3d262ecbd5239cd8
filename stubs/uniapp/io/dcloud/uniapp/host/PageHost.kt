// Stands in for the uni-app x page host: the route table the app's start fills, the page stack,
// the page lifecycle (setup, onLoad, onShow, render, onMounted, ...), navigation, rendering to an
// element tree after each event and whenever the event loop is idle, the tree as indented text,
// and event dispatch (tap with bubbling and "stop", input, back, pull-down, reach-bottom).
// Page code runs on the event loop; the public calls below may come from any other thread.
package io.dcloud.uniapp.host

import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigationResult
import io.dcloud.uniapp.runtime.UniEvent
import io.dcloud.uniapp.runtime.UniInputEvent
import io.dcloud.uniapp.runtime.UniInputEventDetail
import io.dcloud.uniapp.runtime.UniNormalPage
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.Fragment
import io.dcloud.uniapp.vue.ModifiedHandler
import io.dcloud.uniapp.vue.VNode
import io.dcloud.uniapp.vue.setupInstance
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

/** A page on the stack: its instance, the page object, its render function and the last rendered tree. */
class HostPage internal constructor(route: String, options: UTSJSONObject, val query: OnLoadOptions) : UniNormalPage(route, options) {
    val instance = ComponentInternalInstance()
    lateinit var vm: Page
        internal set
    internal var render: (() -> Any?)? = null
    var tree: VNode? = null
        internal set
    /** The nodes of the last rendered tree in document order; node N (1-based) is the N-th with a handler. */
    var nodes: List<VNode> = emptyList()
        internal set
}

object PageHost {
    private class Route(val create: (ComponentInternalInstance) -> Page, val setup: (Page) -> Any?)

    private val routes = LinkedHashMap<String, Route>()
    internal val stack = ArrayList<HostPage>()

    init {
        UTSEventLoop.idleListeners.add { renderTop() }
    }

    /** Registers a page class under its route (no leading slash); [setup] returns the render function. */
    fun <P : Page> register(route: String, create: (ComponentInternalInstance, String?) -> P, setup: (P) -> Any?) {
        @Suppress("UNCHECKED_CAST")
        routes[route.trimStart('/')] = Route({ create(it, null) }, { setup(it as P) })
    }

    // ---- the API for tests and the terminal host (call from outside the loop) ----

    val current: HostPage? get() = stack.lastOrNull()

    /** Opens a page on top of the stack, as navigateTo does, and waits until the loop is idle. */
    fun open(url: String): HostPage? {
        event { if (!routes.containsKey(pathOf(url))) notFound("open", url, null, null) else openPage(url) }
        return current
    }

    /** The current page's tree as indented text; "[N]" marks the nodes with a handler. */
    fun text(): String = onLoop { current?.let { dump(it) } ?: "" }

    fun find(text: String): VNode? = current?.nodes?.firstOrNull { ownText(it).contains(text) }

    fun findByClass(cls: String): VNode? = current?.nodes?.firstOrNull { classesOf(it).contains(cls) }

    /** The node numbered [n] in the last printed tree. */
    fun node(n: Int): VNode? = current?.nodes?.firstOrNull { it.number == n }

    fun tap(n: Int) = tap(node(n) ?: throw IllegalArgumentException("no node [$n]"))

    fun tap(text: String) = tap(find(text) ?: throw IllegalArgumentException("no node with text \"$text\""))

    /** A click on [node]: its onClick and its ancestors' run, until a handler with the "stop" modifier. */
    fun tap(node: VNode) = event {
        var n: VNode? = node
        while (n != null) {
            val h = n.props?.get("onClick")
            if (h != null) {
                call(h, UniEvent("click"))
                if (h is ModifiedHandler && "stop" in h.modifiers) break
            }
            n = n.parent
        }
    }

    /** Types [value] into node [n]: its onInput gets an event whose detail.value is the text. */
    fun input(n: Int, value: String) = event {
        val h = node(n)?.props?.get("onInput") ?: throw IllegalArgumentException("node [$n] takes no input")
        call(h, UniInputEvent(UniInputEventDetail(value)))
    }

    /** The back button: onBackPress from "backbutton"; unless a hook returns true, the page closes. */
    fun back() = event {
        if (!backPressed("backbutton")) if (stack.size < 2) say("back: no page below this one") else pop(1)
    }

    fun refresh() = event { hooks("onPullDownRefresh") }

    fun more() = event { hooks("onReachBottom") }

    fun runUntilIdle() = UTSEventLoop.awaitIdle()

    /** Closes every page (for tests). */
    fun reset() = onLoop { while (stack.isNotEmpty()) unmount(stack.removeAt(stack.size - 1)) }

    // ---- navigation (called on the loop by the uni navigation functions) ----

    internal fun navigate(kind: String, url: String, success: ((NavigationResult) -> Unit)?, fail: ((NavigationResult) -> Unit)?, complete: ((NavigationResult) -> Unit)?) {
        say("$kind $url")
        UTSEventLoop.post {
            if (!routes.containsKey(pathOf(url))) {
                notFound(kind, url, fail, complete)
                return@post
            }
            if (kind == "redirectTo" && stack.isNotEmpty()) unmount(stack.removeAt(stack.size - 1))
            if (kind == "switchTab") while (stack.isNotEmpty()) unmount(stack.removeAt(stack.size - 1))
            openPage(url)
            NavigationResult("$kind:ok").let { success?.invoke(it); complete?.invoke(it) }
        }
    }

    internal fun navigateBack(delta: Int, success: ((NavigationResult) -> Unit)?, fail: ((NavigationResult) -> Unit)?, complete: ((NavigationResult) -> Unit)?) {
        say("navigateBack $delta")
        UTSEventLoop.post {
            if (stack.size < 2) {
                say("navigateBack failed: cannot navigate back at first page")
                NavigationResult("navigateBack:fail cannot navigate back at first page.").let { fail?.invoke(it); complete?.invoke(it) }
                return@post
            }
            if (!backPressed("navigateBack")) {
                pop(delta)
                NavigationResult("navigateBack:ok").let { success?.invoke(it); complete?.invoke(it) }
            }
        }
    }

    // ---- on the loop ----

    private fun <T> onLoop(block: () -> T): T = if (UTSEventLoop.isLoopThread) block() else UTSEventLoop.runBlocking { block() }

    /** Runs an event on the loop, renders, then waits until the loop is idle (it renders again then). */
    private fun event(block: () -> Unit) {
        onLoop { block(); renderTop() }
        UTSEventLoop.awaitIdle()
    }

    private fun say(line: String) = UniHost.record(line)

    private fun pathOf(url: String) = url.substringBefore('?').trimStart('/')

    private fun notFound(kind: String, url: String, fail: ((NavigationResult) -> Unit)?, complete: ((NavigationResult) -> Unit)?) {
        val page = "/" + pathOf(url)
        say("$kind failed: page `$page` is not found")
        NavigationResult("$kind:fail page `$page` is not found").let { fail?.invoke(it); complete?.invoke(it) }
    }

    private fun openPage(url: String) {
        val route = routes.getValue(pathOf(url))
        val query = OnLoadOptions()
        val options = UTSJSONObject()
        url.substringAfter('?', "").split('&').filter { it != "" }.forEach {
            query[it.substringBefore('=')] = it.substringAfter('=', "")
            options[it.substringBefore('=')] = it.substringAfter('=', "")
        }
        val page = HostPage(pathOf(url), options, query)
        page.vm = route.create(page.instance)
        stack.add(page)
        setupInstance = page.instance
        try {
            @Suppress("UNCHECKED_CAST")
            page.render = route.setup(page.vm) as () -> Any?
        } finally {
            setupInstance = null
        }
        hooks("onLoad", query)
        hooks("onShow")
        renderTop()
        hooks("onMounted")
    }

    private fun backPressed(from: String): Boolean =
        current?.instance?.hooksOf("onBackPress")?.any { safely { (it as (OnBackPressOptions) -> Boolean?)(OnBackPressOptions(from)) } == true } ?: false

    private fun pop(delta: Int) {
        repeat(minOf(delta, stack.size - 1)) { unmount(stack.removeAt(stack.size - 1)) }
        hooks("onShow")
    }

    private fun unmount(page: HostPage) {
        page.instance.hooksOf("onUnmounted").forEach { safely { (it as () -> Unit)() } }
    }

    /** Calls the current page's hooks of [name] (with [arg] if they take one). */
    private fun hooks(name: String, arg: Any? = null) {
        current?.instance?.hooksOf(name)?.forEach { call(it, arg) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun call(handler: Any, arg: Any?) {
        safely {
            when (handler) {
                is ModifiedHandler -> call(handler.fn, arg)
                is Function0<*> -> handler()
                is Function1<*, *> -> (handler as (Any?) -> Any?)(arg)
                else -> Unit
            }
        }
    }

    private fun <T> safely(block: () -> T): T? = try {
        block()
    } catch (e: Throwable) {
        console.error(e)
        null
    }

    internal fun renderTop() {
        val page = current ?: return
        val root = safely { page.render?.invoke() } as? VNode ?: return
        val nodes = ArrayList<VNode>()
        var n = 0
        fun layout(node: VNode, parent: VNode?) {
            node.parent = parent
            nodes.add(node)
            if (node.props?.any { isHandler(it.key, it.value) } == true) node.number = ++n
            kids(node).forEach { if (it is VNode) layout(it, node) }
        }
        layout(root, null)
        page.tree = root
        page.nodes = nodes
    }

    private fun isHandler(key: String, value: Any?) = key.length > 2 && key.startsWith("on") && key[2].isUpperCase() && value is Function<*>

    /** Children with fragments spliced in and comments left out: VNodes and strings. */
    private fun kids(node: VNode): List<Any> {
        val out = ArrayList<Any>()
        fun add(c: Any?) {
            when (c) {
                null -> {}
                is VNode -> if (c.type === Fragment) add(c.children) else if (!c.isComment) out.add(c)
                is Collection<*> -> c.forEach { add(it) }
                is String -> out.add(c)
                else -> out.add(io.dcloud.uniapp.vue.shared._tD(c))
            }
        }
        add(node.children)
        return out
    }

    private fun ownText(node: VNode) = kids(node).filterIsInstance<String>().joinToString("")

    private fun classesOf(node: VNode) = (node.props?.get("class") as? String)?.split(' ')?.filter { it != "" } ?: emptyList()

    private fun dump(page: HostPage): String {
        val sb = StringBuilder()
        fun line(node: VNode, depth: Int) {
            sb.append("  ".repeat(depth))
            if (node.number > 0) sb.append("[").append(node.number).append("] ")
            sb.append(node.tag)
            classesOf(node).forEach { sb.append('.').append(it) }
            for (attr in listOf("src", "value", "modelValue", "placeholder")) node.props?.get(attr)?.let { sb.append(' ').append(attr).append('=').append(it) }
            val events = node.props?.filter { isHandler(it.key, it.value) && it.key != "onClick" }?.keys?.map { it.substring(2).lowercase() }
            if (!events.isNullOrEmpty()) sb.append(" {").append(events.joinToString(" ")).append('}')
            val kids = kids(node)
            if (kids.size == 1 && kids[0] is String) {
                sb.append(" \"").append(kids[0]).append("\"\n")
                return
            }
            sb.append('\n')
            kids.forEach { if (it is VNode) line(it, depth + 1) else sb.append("  ".repeat(depth + 1)).append('"').append(it).append("\"\n") }
        }
        page.tree?.let { line(it, 0) }
        return sb.toString()
    }
}
