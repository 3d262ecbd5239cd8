// Stands in for the uni-app x JS thread: one event-loop thread that runs posted tasks, timers
// (setTimeout) and the coroutines of wrapUTSPromise/await, plus the hooks a host or test uses
// to wait for it (runBlocking, awaitIdle, idleListeners).
package io.dcloud.uts

import java.util.PriorityQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

object UTSEventLoop {
    private class Timer(val at: Long, val seq: Long, val task: () -> Unit)

    private val lock = java.lang.Object()
    private val tasks = ArrayDeque<() -> Unit>()
    private val timers = PriorityQueue<Timer>(compareBy<Timer>({ it.at }, { it.seq }))
    private var seq = 0L
    private var external = 0
    private var idle = true

    /** Called on the loop each time it becomes idle (nothing queued, in flight or pending). */
    val idleListeners: MutableList<() -> Unit> = CopyOnWriteArrayList()

    private val thread = Thread(::run, "uts-event-loop").apply { isDaemon = true; start() }

    val isLoopThread: Boolean get() = Thread.currentThread() === thread

    fun post(task: () -> Unit) {
        synchronized(lock) { tasks.addLast(task); idle = false; lock.notifyAll() }
    }

    internal fun schedule(delayMs: Long, task: () -> Unit): Number {
        synchronized(lock) {
            val id = ++seq
            timers.add(Timer(System.currentTimeMillis() + maxOf(0L, delayMs), id, task))
            idle = false
            lock.notifyAll()
            return id
        }
    }

    /** Marks work outside the loop (an HTTP request) that will end with [endExternal]. */
    internal fun beginExternal() {
        synchronized(lock) { external++; idle = false }
    }

    /** Ends outside work and queues its callback in the same step, so the loop never looks idle between. */
    internal fun endExternal(callback: () -> Unit) {
        synchronized(lock) { external--; tasks.addLast(callback); idle = false; lock.notifyAll() }
    }

    /** Runs [block] on the loop like wrapUTSPromise + await, blocking the caller until it settles. */
    fun <T> runBlocking(block: suspend () -> T): T {
        check(!isLoopThread) { "UTSEventLoop.runBlocking called on the loop thread" }
        val future = CompletableFuture<T>()
        post { wrapUTSPromise(block).settled { r -> r.fold({ future.complete(it) }, { future.completeExceptionally(it) }) } }
        try {
            return future.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    /** Blocks the caller until no task is queued, no HTTP request is in flight and no timer is pending. */
    fun awaitIdle(timeoutMs: Long = 20000) {
        check(!isLoopThread) { "UTSEventLoop.awaitIdle called on the loop thread" }
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            while (!idle) {
                val left = end - System.currentTimeMillis()
                if (left <= 0) throw IllegalStateException("event loop not idle after $timeoutMs ms")
                lock.wait(left)
            }
        }
    }

    private fun run() {
        while (true) {
            var task: (() -> Unit)? = null
            var notifyIdle = false
            synchronized(lock) {
                while (task == null && !notifyIdle) {
                    val now = System.currentTimeMillis()
                    val timer = timers.peek()
                    if (tasks.isNotEmpty()) task = tasks.removeFirst()
                    else if (timer != null && timer.at <= now) task = timers.poll().task
                    else if (timer == null && external == 0 && !idle) notifyIdle = true
                    else lock.wait(if (timer != null) timer.at - now else 0L)
                }
            }
            if (notifyIdle) {
                for (l in idleListeners) runTask(l)
                synchronized(lock) {
                    if (tasks.isEmpty() && timers.isEmpty() && external == 0) { idle = true; lock.notifyAll() }
                }
            } else {
                runTask(task!!)
            }
        }
    }

    private fun runTask(task: () -> Unit) {
        try {
            task()
        } catch (e: Throwable) {
            System.err.println("Uncaught error on the event loop: $e")
            e.printStackTrace()
        }
    }

    internal object Dispatcher : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = post { block.run() }
    }
}

fun setTimeout(callback: () -> Unit, delay: Number): Number = UTSEventLoop.schedule(delay.toLong(), callback)
