package com.mivovo.ie.core

import org.json.JSONObject
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Firmware release directory parsing / signature verification / version comparison.
 * The server hosting the firmware binary is untrusted; trust comes from the ECDSA signature over the payload.
 * Verified with JCA “SHA256withECDSA” + the SPKI-DER public key.
 */
object FirmwareList {

    data class Release(
        val model: String,
        val project: String,
        val version: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val notes: String,
        /** Inner image signature (base64). */
        val isig: String = ""
    )

    /**
     * Verify the payload wrapper and map model→release. null = signature failure / format error.
     * publicKeyB64 is the SPKI-DER public key in base64.
     */
    fun parse(text: String, publicKeyB64: String, base: String): Map<String, Release>? {
        val wrap = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val payload = wrap.optString("payload")
        val sig = wrap.optString("sig")
        if (payload.isEmpty() || sig.isEmpty()) return null
        /**
         * The signature covers the exact payload string, so it is checked before that string is
         * parsed and nothing unsigned is ever read.
         */
        if (!verify(payload, sig, publicKeyB64)) return null

        val p = runCatching { JSONObject(payload) }.getOrNull() ?: return null
        /**
         * Only payload format version 1 is accepted. A missing "v" reads as 0 and is rejected.
         */
        if (p.optInt("v") != 1) return null
        val fw = p.optJSONArray("fw") ?: return null

        val map = mutableMapOf<String, Release>()
        for (i in 0 until fw.length()) {
            val e = fw.optJSONObject(i) ?: continue
            val model = e.optString("model")
            val file = e.optString("file")
            val sha = e.optString("sha256").lowercase()
            // A bad entry is skipped rather than failing the whole list, so the result can be an
            // empty map, which is distinct from null.
            if (model.isEmpty() || file.isEmpty() || !sha.matches(Regex("[0-9a-f]{64}"))) continue
            // The file is resolved against base, so a relative name lands under base and an
            // absolute URL replaces it.
            val url = runCatching { URL(URL(base), file).toString() }.getOrNull() ?: continue
            // If a model appears twice, the later entry wins.
            map[model] = Release(
                model = model,
                project = e.optString("project"),
                version = e.optString("version"),
                url = url,
                size = e.optLong("size"),
                sha256 = sha,
                notes = e.optString("notes"),
                isig = e.optString("isig")
            )
        }
        return map
    }

    /** ECDSA signature (SHA256withECDSA) over the utf-8 bytes of the payload; any failure ⇒ false. */
    fun verify(payload: String, sigB64: String, publicKeyB64: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)))
        Signature.getInstance("SHA256withECDSA").apply {
            initVerify(key)
            update(payload.toByteArray(Charsets.UTF_8))
        }.verify(Base64.getDecoder().decode(sigB64))
    }.getOrDefault(false)

    /** True if version a > version b (numeric per segment; a without numeric segments ⇒ false). */
    fun newer(a: String, b: String): Boolean {
        val na = numbers(a); val nb = numbers(b)
        // An unparsable b acts as all zeros, so any numeric a is newer than it.
        if (na.isEmpty()) return false
        for (i in 0 until maxOf(na.size, nb.size)) {
            // Missing segments count as 0, so "1.2" is not newer than "1.2.0".
            val d = (na.getOrElse(i) { 0 }) - (nb.getOrElse(i) { 0 })
            if (d != 0) return d > 0
        }
        return false
    }

    /**
     * Parsing stops at the first other character: "1.10-rc" gives [1, 10], and "v1.2" gives an
     * empty list.
     */
    private fun numbers(v: String): List<Int> = v.trim()
        .takeWhile { it.isDigit() || it == '.' }
        .split('.')
        .mapNotNull { it.toIntOrNull() }
}
