package com.mivovo.ie.core

import org.json.JSONArray
import org.json.JSONObject

/** Three-way merge of a home document. `home` merges as one value; rooms / devices /
 *  scenes merge per id. */
object HomeMerge {
    /** Fields ignored when deciding whether a list item was edited since base. */
    private val SEEN = listOf("host", "fw", "model", "kind")

    /** Order-independent text form of a JSON value, used to compare values. */
    fun canonical(v: Any?): String {
        // A missing value and JSON null give the same text, so an absent field equals an explicit
        // null.
        if (v == null || v == JSONObject.NULL) return "null"
        return when (v) {
            is JSONObject -> v.keys().asSequence().sorted()
                    .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(v.opt(it)) }
            is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonical(v.opt(it)) }
            is String -> JSONObject.quote(v)
            is Number, is Boolean -> v.toString()
            else -> JSONObject.quote(v.toString())
        }
    }

    /** Copy of [home] with `host` removed from every device. */
    fun withoutHosts(home: JSONObject): JSONObject {
        val out = JSONObject(home.toString())
        val devices = out.optJSONArray("devices")
        if (devices != null) for (i in 0 until devices.length()) devices.optJSONObject(i)?.remove("host")
        return out
    }

    fun merge(base: JSONObject?, local: JSONObject, remote: JSONObject): JSONObject {
        // A missing base counts as empty, so any value both sides hold and differ on is treated as
        // changed on both sides.
        val b = base ?: JSONObject()
        // Starts from a copy of remote, so top-level keys other than the four merged here come
        // from remote, and keys only local has are dropped.
        val out = JSONObject(remote.toString())
        pick(b.opt("home"), local.opt("home"), remote.opt("home"))?.let { out.put("home", it) }
                ?: out.remove("home")
        // rooms / devices / scenes: per-id three-way merge.
        for (s in listOf("rooms", "devices", "scenes"))
            out.put(s, mergeList(b.optJSONArray(s), local.optJSONArray(s), remote.optJSONArray(s)))
        return out
    }

    /** local/remote agree → that value; only one side changed → that one; both changed →
     *  two objects merge field-wise, anything else keeps the local value. JSON null
     *  comes back as null. */
    private fun pick(b: Any?, l: Any?, r: Any?): Any? {
        val bs = canonical(b); val ls = canonical(l); val rs = canonical(r)
        val v = when {
            // Checked first, so an identical change made on both sides is accepted as is.
            ls == rs -> l
            ls == bs -> r
            rs == bs -> l
            else -> { if (l is JSONObject && r is JSONObject) mergeObjects(b as? JSONObject
                    ?: JSONObject(), l, r) else l }
        }
        // A null result tells the caller to drop the field or item.
        return if (v == null || v === JSONObject.NULL) null else v
    }

    /** One object changed on both sides: fields merge one by one. When both sides changed
     *  `key` away from base, `key` and `added` come together from the side with the later
     *  `added`. */
    private fun mergeObjects(b: JSONObject, l: JSONObject, r: JSONObject): JSONObject {
        val o = JSONObject()
        val keys = (r.keys().asSequence() + l.keys().asSequence()).toSet()
        val keyChanged = canonical(l.opt("key")) != canonical(b.opt("key")) &&
                canonical(r.opt("key")) != canonical(b.opt("key"))
        // A tie, including both sides lacking `added` (read as 0), goes to local.
        val newer = if (r.optLong("added") > l.optLong("added")) r else l
        for (k in keys) {
            val v = if (keyChanged && (k == "key" || k == "added")) newer.opt(k)
                    else pick(b.opt(k), l.opt(k), r.opt(k))
            if (v != null && v !== JSONObject.NULL) o.put(k, v)
        }
        return o
    }

    private fun byId(a: JSONArray?): LinkedHashMap<String, JSONObject> {
        val m = LinkedHashMap<String, JSONObject>()
        if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { o ->
            o.optString("id").takeIf { it.isNotEmpty() }?.let { m[it] = o } }
        return m
    }

    /** [item] minus the [SEEN] fields, which the edit test does not compare. */
    private fun stripSeen(item: JSONObject): JSONObject {
        val c = JSONObject(item.toString()); for (k in SEEN) c.remove(k); return c
    }

    /**
     * A missing side counts as edited.
     */
    private fun edited(base: JSONObject?, now: JSONObject?): Boolean =
            base == null || now == null || canonical(stripSeen(base)) != canonical(stripSeen(now))

    private fun mergeList(base: JSONArray?, local: JSONArray?, remote: JSONArray?): JSONArray {
        val bm = byId(base); val lm = byId(local); val rm = byId(remote)
        // Ids only in base are never emitted.
        val ids = (rm.keys + lm.keys).toSet()    // remote order first, then local-only ids
        val out = JSONArray()
        for (id in ids) {
            val vanishedLocally = bm[id] != null && lm[id] == null && !edited(bm[id], rm[id])
            // A local copy that differs from base only in SEEN fields does not stop a remote
            // deletion.
            val vanishedRemotely = bm[id] != null && rm[id] == null && !edited(bm[id], lm[id])
            if (vanishedLocally || vanishedRemotely) continue   // one side deleted, other untouched
            (pick(bm[id], lm[id], rm[id]) as? JSONObject)?.let { out.put(it) }
        }
        return out
    }
}
