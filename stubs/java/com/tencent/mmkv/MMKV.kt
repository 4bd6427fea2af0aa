// Stand-in for Tencent MMKV's Java API (com.tencent.mmkv.MMKV), whose native library does not load
// on the JVM. Only the members Cosmos calls are here. Each store is a JSON file
// <filesDir>/mmkv/<id>.json holding strings, booleans and string sets, rewritten on every change.
package com.tencent.mmkv

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class MMKV private constructor(private val file: File) {
    private val values: MutableMap<String, Any> = load()

    private fun load(): MutableMap<String, Any> {
        val result = linkedMapOf<String, Any>()
        if (!file.isFile) return result
        val root = runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull() ?: return result
        root.entrySet().forEach { (key, value) -> read(value)?.let { result[key] = it } }
        return result
    }

    private fun read(value: JsonElement): Any? = when {
        value.isJsonArray -> value.asJsonArray.map { it.asString }.toSet()
        value.isJsonPrimitive && value.asJsonPrimitive.isBoolean -> value.asBoolean
        value.isJsonPrimitive -> value.asString
        else -> null
    }

    private fun save() {
        val root = JsonObject()
        values.forEach { (key, value) -> root.add(key, gson.toJsonTree(value)) }
        file.parentFile?.mkdirs()
        val temp = File(file.path + ".tmp")
        temp.writeText(root.toString())
        temp.renameTo(file)
    }

    private fun put(key: String, value: Any?): Boolean = synchronized(this) {
        if (value == null) values.remove(key) else values[key] = value
        save()
        true
    }

    fun encode(key: String, value: String?) = put(key, value)
    fun encode(key: String, value: Boolean) = put(key, value)
    fun encode(key: String, value: Set<String>?) = put(key, value?.toSet())

    fun decodeString(key: String): String? = synchronized(this) { values[key] as? String }
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = synchronized(this) { values[key] as? Boolean ?: defaultValue }

    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String): Set<String>? = synchronized(this) { values[key] as? Set<String> }

    fun removeValueForKey(key: String) {
        put(key, null)
    }

    fun allKeys(): Array<String>? = synchronized(this) { values.keys.toTypedArray() }

    fun clearAll() = synchronized(this) {
        values.clear()
        save()
    }

    companion object {
        const val SINGLE_PROCESS_MODE = 1
        const val MULTI_PROCESS_MODE = 2
        private val gson = Gson()
        private val instances = mutableMapOf<String, MMKV>()
        private var root: File? = null

        @JvmStatic
        fun initialize(context: Context): String = synchronized(instances) {
            root = File(context.filesDir, "mmkv")
            root!!.path
        }

        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int): MMKV = synchronized(instances) {
            val file = File(checkNotNull(root) { "MMKV is not initialized" }, "$mmapID.json")
            instances.getOrPut(file.path) { MMKV(file) }
        }
    }
}
