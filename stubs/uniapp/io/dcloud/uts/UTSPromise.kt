// Stands in for the UTS Promise, async functions (wrapUTSPromise) and await: a promise that
// settles once, whose reactions and coroutines all run on the single UTSEventLoop thread.
package io.dcloud.uts

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

open class UTSPromise<T> {
    private var result: Result<T>? = null
    private var handled = false
    private val reactions = mutableListOf<(Result<T>) -> Unit>()

    internal constructor()

    /** The executor runs at once; a throw inside it rejects the promise. */
    constructor(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
        try {
            executor({ settle(Result.success(it)) }, { settle(Result.failure(toThrowable(it))) })
        } catch (e: Throwable) {
            settle(Result.failure(e))
        }
    }

    internal fun settle(r: Result<T>) {
        val todo: List<(Result<T>) -> Unit>
        synchronized(this) {
            if (result != null) return
            result = r
            todo = reactions.toList()
            reactions.clear()
        }
        todo.forEach { cb -> UTSEventLoop.post { cb(r) } }
        if (r.isFailure) UTSEventLoop.post {
            if (!handled) console.error("Uncaught (in promise)", r.exceptionOrNull())
        }
    }

    /** Calls [cb] on the loop once the promise has settled. */
    internal fun settled(cb: (Result<T>) -> Unit) {
        val r: Result<T>
        synchronized(this) {
            handled = true
            r = result ?: run { reactions.add(cb); return }
        }
        UTSEventLoop.post { cb(r) }
    }

    fun then(callback: () -> Unit): UTSPromise<Unit> {
        val next = UTSPromise<Unit>()
        settled { r ->
            if (r.isFailure) next.settle(Result.failure(r.exceptionOrNull()!!))
            else next.settle(runCatching { callback() })
        }
        return next
    }

    internal suspend fun awaitResult(): T {
        synchronized(this) {
            val r = result
            if (r != null) { handled = true; return r.getOrThrow() }
        }
        return suspendCancellableCoroutine { cont ->
            settled { r -> r.fold({ cont.resume(it) }, { cont.resumeWithException(it) }) }
        }
    }

    companion object {
        fun <T> resolve(value: T): UTSPromise<T> = UTSPromise<T>().also { it.settle(Result.success(value)) }

        fun <T> all(promises: UTSArray<UTSPromise<T>>): UTSPromise<UTSArray<T>> {
            val out = UTSPromise<UTSArray<T>>()
            val values = arrayOfNulls<Any?>(promises.size)
            var left = promises.size
            if (left == 0) out.settle(Result.success(UTSArray()))
            promises.forEachIndexed { i, p ->
                p.settled { r ->
                    r.fold({
                        values[i] = it
                        if (--left == 0) out.settle(Result.success(UTSArray<T>().apply { @Suppress("UNCHECKED_CAST") values.forEach { v -> add(v as T) } }))
                    }, { out.settle(Result.failure(it)) })
                }
            }
            return out
        }
    }
}

internal fun toThrowable(reason: Any?): Throwable = reason as? Throwable ?: UTSError(reason.toString(10))

private val loopScope = CoroutineScope(UTSEventLoop.Dispatcher + SupervisorJob())

/**
 * Like a JS async function: on the loop the block starts at once (up to its first suspension);
 * from another thread it is posted to the loop. It resolves with the block's value or rejects
 * with what it throws.
 */
fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> {
    val promise = UTSPromise<T>()
    val start = if (UTSEventLoop.isLoopThread) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT
    loopScope.launch(start = start) {
        val r = try { Result.success(block()) } catch (e: Throwable) { Result.failure(e) }
        promise.settle(r)
    }
    return promise
}

suspend fun <T> await(promise: UTSPromise<T>): T = promise.awaitResult()

@JvmName("awaitPromise")
suspend fun <T> UTSPromise<T>.await(): T = awaitResult()
