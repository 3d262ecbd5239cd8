// Stands in for the UTS Array, Map and Set (JS members on top of the Java collections) and the
// literal helpers _uA/utsArrayOf/_uM/_uO. Equality is identity, as for JS objects.
package io.dcloud.uts

/**
 * Gives Java's ArrayList, LinkedHashMap and LinkedHashSet JS-style members that take Number
 * indexes and return Number lengths, and makes all three compare by identity rather than by
 * contents. relIndex turns a slice bound into a position within the array: a negative bound counts
 * back from the end, and any bound is clamped to 0..size. The literal helpers build these types
 * from varargs.
 */
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(elements: Collection<E>) : super(elements)

    val length: Number get() = size

    operator fun get(index: Number): E = get(index.toInt())

    operator fun set(index: Number, element: E): E = set(index.toInt(), element)

    fun push(vararg elements: E): Number { addAll(elements); return size }

    fun unshift(vararg elements: E): Number { addAll(0, elements.toList()); return size }

    fun <R> map(callback: (E) -> R): UTSArray<R> = UTSArray(toList().map(callback))

    fun filter(callback: (E) -> Boolean): UTSArray<E> = UTSArray(toList().filter(callback))

    fun <U> reduce(callback: (U, E) -> U, initialValue: U): U = toList().fold(initialValue, callback)

    fun every(callback: (E) -> Boolean): Boolean = toList().all(callback)

    fun findIndex(callback: (E) -> Boolean): Number = toList().indexOfFirst(callback)

    fun join(separator: String = ","): String = joinToString(separator) { if (it == null) "" else it.toString(10) }

    fun includes(element: Any?): Boolean = any { it === element || it == element || numberEquals(it, element) }

    fun slice(start: Number = 0, end: Number? = null): UTSArray<E> {
        val from = relIndex(start, size)
        val to = if (end == null) size else relIndex(end, size)
        return if (from >= to) UTSArray() else UTSArray(subList(from, to))
    }

    fun sort(compare: (E, E) -> Number): UTSArray<E> {
        sortWith { a, b -> compare(a, b).toDouble().let { if (it < 0) -1 else if (it > 0) 1 else 0 } }
        return this
    }

    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
    override fun toString(): String = JSON.stringify(this)

    companion object {
        fun isArray(value: Any?): Boolean = value is UTSArray<*>
    }
}

internal fun relIndex(i: Number, size: Int): Int {
    val n = i.toDouble().toInt()
    return if (n < 0) maxOf(0, size + n) else minOf(n, size)
}

open class Map<K, V> : LinkedHashMap<K, V>() {
    open fun set(key: K, value: V) { put(key, value) }

    fun has(key: K): Boolean = containsKey(key)

    fun delete(key: K): Boolean = if (containsKey(key)) { remove(key); true } else false

    fun forEach(callback: (V) -> Unit) { for (e in entries.toList()) callback(e.value) }

    // The map's own storage, past the overrides of subclasses (UTSJSONObject adds its fields).
    internal val storedEntries: MutableSet<MutableMap.MutableEntry<K, V>> get() = super.entries
    internal val storedKeys: MutableSet<K> get() = super.keys
    internal val storedSize: Int get() = super.size

    fun forEach(callback: (V, K) -> Unit) { for (e in entries.toList()) callback(e.value, e.key) }

    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
}

open class Set<E> : LinkedHashSet<E>() {
    fun has(element: E): Boolean = contains(element)

    fun delete(element: E): Boolean = remove(element)

    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
}

fun <T> _uA(vararg elements: T): UTSArray<T> = UTSArray(elements.asList())

fun <T> utsArrayOf(vararg elements: T): UTSArray<T> = UTSArray(elements.asList())

fun <K, V> _uM(vararg pairs: Pair<K, V>): Map<K, V> = Map<K, V>().apply { for ((k, v) in pairs) put(k, v) }

/** An object literal; the compiler's "__$originalPosition" metadata entry is dropped. */
fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject =
    UTSJSONObject().apply { for ((k, v) in pairs) if (k != "__\$originalPosition") set(k, v) }
