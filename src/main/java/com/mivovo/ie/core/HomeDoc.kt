/*
 * Wraps one optional JSON object under an id and answers typed lookups, giving null or empty
 * collections when the document or key is missing.
 */
package com.mivovo.ie.core

import org.json.JSONObject

/**
 * A read-only wrapper around one home document JSON.
 */
class HomeDoc(val id: String, private val j: JSONObject?) {
    fun exists() = j != null
    /**
     * A key holding JSON null counts as absent, so getLong and getString return null for it.
     */
    fun has(k: String) = j?.let { it.has(k) && !it.isNull(k) } ?: false

    fun getLong(k: String): Long? = if (has(k)) j!!.optLong(k) else null
    fun getString(k: String): String? = if (has(k)) j!!.optString(k) else null
    fun members(): List<String> = j?.optJSONArray("members")?.let { a -> List(a.length()) { a.getString(it) } } ?: emptyList()
    fun list(k: String): List<String> =
        j?.optJSONArray(k)?.let { a -> List(a.length()) { a.optString(it) } } ?: emptyList()
    fun map(k: String): Map<String, Any?> =
        j?.optJSONObject(k)?.let { o -> o.keys().asSequence().associateWith { o.opt(it) } } ?: emptyMap()

    /** Non-string values are dropped. */
    fun strings(k: String): Map<String, String> =
        map(k).mapNotNull { (key, v) -> (v as? String)?.let { key to it } }.toMap()

    /**
     * toLong truncates, so 2.9 becomes 2; numeric strings such as "5" are dropped.
     */
    fun longs(k: String): Map<String, Long> =
        map(k).mapNotNull { (key, v) -> (v as? Number)?.let { key to it.toLong() } }.toMap()
}
