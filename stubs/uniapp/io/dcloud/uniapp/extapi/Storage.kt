// Stands in for uni's synchronous key-value storage: a map in memory that gives back the very
// objects stored (a missing key reads null), which the terminal host saves to and loads from a
// JSON file.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSJSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object UniStorage {
    val data: MutableMap<String, Any> = ConcurrentHashMap()

    /** Writes every entry to [file] as one JSON object. */
    fun save(file: File) = file.writeText(JSON.stringify(LinkedHashMap(data)))

    /** Replaces the entries with those in [file]; a missing file leaves the storage empty. */
    fun load(file: File) {
        data.clear()
        if (file.exists()) for ((k, v) in (JSON.parse(file.readText()) as UTSJSONObject).entries) if (v != null) data[k] = v
    }
}

fun getStorageSync(key: String): Any? = UniStorage.data[key]

fun setStorageSync(key: String, data: Any) { UniStorage.data[key] = data }

fun removeStorageSync(key: String) { UniStorage.data.remove(key) }
