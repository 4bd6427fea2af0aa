/*
 * Parses strict JSON subscription configs, either one object or an array of them. Each config must
 * be an object with a non-empty outbounds array made only of objects. Numbers with no fractional
 * part are rewritten in integer form, and the result is serialized back to a string.
 */
package com.belvetec.ang.util

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import kotlin.math.abs

object CosmosJsonSubscription {
    private val gson: Gson = GsonBuilder().setStrictness(Strictness.STRICT).create()

    fun parseArray(raw: String): List<String> {
        val array = parse(raw)
        require(array.isJsonArray) { "Expected subscription array" }
        return array.asJsonArray.map { validateConfig(it).toString() }
    }

    fun normalizeConfig(raw: String): String = validateConfig(parse(raw)).toString()

    /**
     * Every parse failure, including empty input, surfaces as IllegalArgumentException.
     */
    private fun parse(raw: String): JsonElement = try {
        gson.fromJson(raw, JsonElement::class.java) ?: throw IllegalArgumentException("Empty JSON config")
    } catch (_: Exception) { throw IllegalArgumentException("Invalid JSON config") }

    /**
     * Works on the parsed tree in place, replacing values inside objects and arrays.
     */
    private fun normalizeNumbers(element: JsonElement): JsonElement = when {
        element.isJsonObject -> element.asJsonObject.also { obj ->
            obj.keySet().toList().forEach { key ->
                obj.add(key, normalizeNumbers(obj.get(key)))
            }
        }
        element.isJsonArray -> element.asJsonArray.also { array ->
            for (i in 0 until array.size()) array[i] = normalizeNumbers(array[i])
        }
        element.isJsonPrimitive && element.asJsonPrimitive.isNumber -> {
            val value = element.asBigDecimal
            // Limits the scale so that exact conversion cannot turn values such as 1e999999 into
            // huge integers.
            require(abs(value.scale().toLong()) <= 1000) { "Unsupported numeric scale" }
            // 2.0 becomes 2, while 2.5 fails the exact conversion and is kept unchanged.
            try { JsonPrimitive(value.toBigIntegerExact()) } catch (_: ArithmeticException) { element }
        }
        else -> element
    }

    private fun validateConfig(element: JsonElement): JsonObject {
        require(element.isJsonObject) { "Expected config object" }
        val obj = element.asJsonObject
        val outbounds = obj.get("outbounds")
        require(outbounds != null && outbounds.isJsonArray && outbounds.asJsonArray.size() > 0 && outbounds.asJsonArray.all { it.isJsonObject }) { "Missing config outbounds" }
        return normalizeNumbers(obj).asJsonObject
    }
}
