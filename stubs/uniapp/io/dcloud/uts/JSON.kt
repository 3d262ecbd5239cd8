// Stands in for the UTS JSON object: parse into UTSJSONObject/UTSArray/Number/String/Boolean/null
// (throwing on bad text), typed parse through kotlin-reflect, and stringify of any value by its
// keys or declared properties, with JS number printing.
package io.dcloud.uts

import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.StringReader
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

object JSON {
    fun parse(text: String): Any? = parseText(text)

    @JvmName("parseTyped")
    inline fun <reified T> parse(text: String): T? = convertOrNull(parseText(text), kotlin.reflect.typeOf<T>()) as T?

    @PublishedApi
    internal fun parseText(text: String): Any? {
        try {
            val reader = JsonReader(StringReader(text))
            reader.setStrictness(Strictness.STRICT)
            val value = read(reader)
            if (reader.peek() != JsonToken.END_DOCUMENT) throw UTSError("JSON.parse: unexpected text after the value")
            return value
        } catch (e: UTSError) {
            throw e
        } catch (e: Exception) {
            throw UTSError("JSON.parse: " + e.message)
        }
    }

    private fun read(r: JsonReader): Any? = when (r.peek()) {
        JsonToken.BEGIN_OBJECT -> UTSJSONObject().also { o ->
            r.beginObject()
            while (r.hasNext()) o.put(r.nextName(), read(r))
            r.endObject()
        }
        JsonToken.BEGIN_ARRAY -> UTSArray<Any?>().also { a ->
            r.beginArray()
            while (r.hasNext()) a.add(read(r))
            r.endArray()
        }
        JsonToken.STRING -> r.nextString()
        JsonToken.NUMBER -> r.nextString().let { t ->
            (if (t.any { it == '.' || it == 'e' || it == 'E' }) null else t.toLongOrNull()?.let(::jsNum)) ?: jsNum(t.toDouble())
        }
        JsonToken.BOOLEAN -> r.nextBoolean()
        JsonToken.NULL -> r.nextNull().let { null }
        else -> throw UTSError("JSON.parse: unexpected " + r.peek())
    }

    /**
     * Unlike JS JSON.stringify, this takes no replacer or indent argument, and a top-level
     * function gives the text "null" where JS returns undefined.
     */
    fun stringify(value: Any?): String = StringBuilder().also { if (!write(it, value)) it.append("null") }.toString()

    /** Appends [v]; returns false (and appends nothing) for values JS leaves out, i.e. functions. */
    private fun write(sb: StringBuilder, v: Any?): Boolean {
        when (v) {
            null, is Unit -> sb.append("null")
            is Function<*> -> return false
            is String -> quote(sb, v)
            is Char -> quote(sb, v.toString())
            is Number -> sb.append(if (v.toDouble().isNaN() || v.toDouble().isInfinite()) "null" else jsFormat(v))
            is Boolean -> sb.append(v)
            is Date -> if (v.getTime().toDouble().isNaN()) sb.append("null") else quote(sb, v.toISOString())
            is kotlin.collections.Map<*, *> -> writeObject(sb, v.entries.map { it.key.toString() to it.value })
            is Collection<*> -> {
                sb.append('[')
                v.forEachIndexed { i, e -> if (i > 0) sb.append(','); if (!write(sb, e)) sb.append("null") }
                sb.append(']')
            }
            is Array<*> -> write(sb, v.asList())
            is Throwable -> writeObject(sb, Reflect.entries(v) + ("message" to v.message))
            else -> writeObject(sb, Reflect.entries(v))
        }
        return true
    }

    private fun writeObject(sb: StringBuilder, entries: List<Pair<String, Any?>>) {
        sb.append('{')
        var first = true
        for ((k, value) in entries) {
            if (k == "__\$originalPosition" || value is Function<*>) continue
            if (!first) sb.append(',')
            first = false
            quote(sb, k)
            sb.append(':')
            write(sb, value)
        }
        sb.append('}')
    }

    private fun quote(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            '\u000C' -> sb.append("\\f")
            else -> if (c < ' ') sb.append(String.format("\\u%04x", c.code)) else sb.append(c)
        }
        sb.append('"')
    }

    /** [value] converted to [type] (a class built from an object's keys), or null when it does not fit. */
    @PublishedApi
    internal fun convertOrNull(value: Any?, type: KType): Any? = try { convert(value, type) } catch (e: Exception) { null }

    private fun convert(value: Any?, type: KType): Any? {
        if (value == null) {
            if (type.isMarkedNullable) return null
            throw IllegalArgumentException("null for $type")
        }
        val cls = type.classifier as? KClass<*> ?: return value
        return when {
            cls == Any::class -> value
            cls == Number::class -> value as Number
            cls == Int::class -> (value as Number).toInt()
            cls == Long::class -> (value as Number).toLong()
            cls == Double::class -> (value as Number).toDouble()
            cls == Float::class -> (value as Number).toFloat()
            cls == String::class -> value as String
            cls == Boolean::class -> value as Boolean
            cls.isSubclassOf(List::class) -> {
                val elementType = type.arguments.firstOrNull()?.type
                UTSArray((value as List<*>).map { if (elementType == null) it else convert(it, elementType) })
            }
            cls == UTSJSONObject::class -> value as? UTSJSONObject ?: UTSJSONObject(value)
            cls.isInstance(value) -> value
            value is kotlin.collections.Map<*, *> -> build(cls, value)
            else -> throw IllegalArgumentException("cannot make ${cls.simpleName} from $value")
        }
    }

    private fun build(cls: KClass<*>, source: kotlin.collections.Map<*, *>): Any {
        val ctor = cls.primaryConstructor ?: cls.constructors.maxBy { it.parameters.size }
        val args = ctor.parameters.filter { source.containsKey(it.name) || !it.isOptional }
            .associateWith { convert(source[it.name], it.type) }
        val obj = ctor.callBy(args)
        for (p in cls.memberProperties) {
            if (p is KMutableProperty1<*, *> && ctor.parameters.none { it.name == p.name } && source.containsKey(p.name)) {
                @Suppress("UNCHECKED_CAST")
                (p as KMutableProperty1<Any, Any?>).set(obj, convert(source[p.name], p.returnType))
            }
        }
        return obj
    }
}
