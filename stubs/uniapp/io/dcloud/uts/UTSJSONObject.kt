// Stands in for the UTS object types: UTSJSONObject (an insertion-ordered JSON object whose
// subclasses' declared fields act as keys), IUTSObject/UTSObject (typed objects read and
// written by key), Object.assign, and the source-map metadata types.
package io.dcloud.uts

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/** The instance fields a class declares below the runtime base classes, by name, in declaration order. */
internal object Reflect {
    private val cache = ConcurrentHashMap<Class<*>, kotlin.collections.Map<String, Field>>()

    fun fields(cls: Class<*>): kotlin.collections.Map<String, Field> = cache.getOrPut(cls) {
        val chain = generateSequence(cls) { it.superclass }.takeWhile {
            it != UTSJSONObject::class.java && it != UTSObject::class.java && it != Any::class.java &&
                !it.name.startsWith("java.") && !it.name.startsWith("kotlin.")
        }.toList().asReversed()
        val out = LinkedHashMap<String, Field>()
        for (c in chain) for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || f.isSynthetic || f.name.contains('$')) continue
            f.isAccessible = true
            out[f.name] = f
        }
        out
    }

    fun read(obj: Any, key: String): Any? = fields(obj.javaClass)[key]?.get(obj)

    /** Sets a declared field; returns false when the object has no such field. */
    fun write(obj: Any, key: String, value: Any?): Boolean {
        val f = fields(obj.javaClass)[key] ?: return false
        f.set(obj, coerce(value, f.type))
        return true
    }

    private fun coerce(v: Any?, t: Class<*>): Any? = if (v !is Number) v else when (t) {
        Int::class.java, Int::class.javaObjectType -> v.toInt()
        Long::class.java, Long::class.javaObjectType -> v.toLong()
        Double::class.java, Double::class.javaObjectType -> v.toDouble()
        Float::class.java, Float::class.javaObjectType -> v.toFloat()
        else -> v
    }

    /** The key/value pairs JS would see on [obj]: map entries or declared fields. */
    fun entries(obj: Any?): List<Pair<String, Any?>> = when (obj) {
        null -> emptyList()
        is kotlin.collections.Map<*, *> -> obj.entries.map { it.key.toString() to it.value }
        else -> fields(obj.javaClass).map { (k, f) -> k to f.get(obj) }
    }
}

interface IUTSSourceMap {
    fun `__$getOriginalPosition`(): UTSSourceMapPosition? = null
}

class UTSSourceMapPosition(val name: String, val file: String, val line: Number, val column: Number)

/** A typed object whose declared properties can be read and written by key. */
interface IUTSObject {
    operator fun get(key: String): Any? = Reflect.read(this, key)
    operator fun set(key: String, value: Any?) { Reflect.write(this, key, value) }
}

open class UTSObject : IUTSObject {
    override fun toString(): String = JSON.stringify(this)
}

open class UTSJSONObject : Map<String, Any?> {
    constructor()
    constructor(position: UTSSourceMapPosition)

    /** Copies an object (a UTSJSONObject, a map or a typed object); arrays, strings, numbers and null throw. */
    constructor(source: Any?) {
        if (source == null || source is Collection<*> || source is String || source is Number || source is Boolean)
            throw UTSError("UTSJSONObject: not an object: " + source.toString(10))
        for ((k, v) in Reflect.entries(source)) put(k, v)
    }

    constructor(source: Any?, position: UTSSourceMapPosition) : this(source)

    private val declared: kotlin.collections.Map<String, Field> get() = Reflect.fields(javaClass)

    override fun get(key: String): Any? {
        declared[key]?.let { return it.get(this) }
        if (super.containsKey(key)) return super.get(key)
        // obj["getString"] and the like name a method of the object, as in JS.
        return if (key in METHODS) fun(k: String): Any? = when (key) {
            "getString" -> getString(k)
            "getNumber" -> getNumber(k)
            "getBoolean" -> getBoolean(k)
            "getJSON" -> getJSON(k)
            else -> get(k)
        } else null
    }

    override fun containsKey(key: String): Boolean = key in declared || super.containsKey(key)

    override fun put(key: String, value: Any?): Any? {
        val f = declared[key] ?: return super.put(key, value)
        return f.get(this).also { Reflect.write(this, key, value) }
    }

    override fun set(key: String, value: Any?) { put(key, value) }

    override val size: Int get() = declared.size + storedSize

    override fun isEmpty(): Boolean = size == 0

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any?>>
        get() {
            val out = LinkedHashSet<MutableMap.MutableEntry<String, Any?>>()
            for (k in declared.keys) out.add(object : MutableMap.MutableEntry<String, Any?> {
                override val key = k
                override val value get() = this@UTSJSONObject[k]
                override fun setValue(newValue: Any?): Any? = put(k, newValue)
            })
            out.addAll(storedEntries)
            return out
        }

    override val keys: MutableSet<String> get() = LinkedHashSet(declared.keys).apply { addAll(storedKeys) }

    override val values: MutableCollection<Any?> get() = entries.mapTo(ArrayList()) { it.value }

    fun getString(key: String): String? = get(key) as? String

    fun getNumber(key: String): Number? = get(key) as? Number

    fun getBoolean(key: String): Boolean? = get(key) as? Boolean

    fun getJSON(key: String): UTSJSONObject? = get(key) as? UTSJSONObject

    @Suppress("UNCHECKED_CAST")
    fun <T> getArray(key: String): UTSArray<T>? = get(key) as? UTSArray<T>

    /** Builds a T from the keys through its constructor; null when that fails. */
    inline fun <reified T> parse(): T? = JSON.convertOrNull(this, kotlin.reflect.typeOf<T>()) as T?

    override fun toString(): String = JSON.stringify(this)

    companion object {
        private val METHODS = setOf("get", "getString", "getNumber", "getBoolean", "getJSON", "getArray")

        fun keys(obj: UTSJSONObject): UTSArray<String> = UTSArray(obj.keys)
    }
}

object Object {
    /** Copies the keys of each source in order into the target (typed targets: their declared properties). */
    fun <T> assign(target: T, vararg sources: Any?): T {
        for (source in sources) for ((k, v) in Reflect.entries(source)) {
            when (target) {
                is UTSJSONObject -> target.set(k, v)
                is IUTSObject -> target.set(k, v)
                is MutableMap<*, *> -> @Suppress("UNCHECKED_CAST") (target as MutableMap<String, Any?>).put(k, v)
                else -> Reflect.write(target as Any, k, v)
            }
        }
        return target
    }
}
