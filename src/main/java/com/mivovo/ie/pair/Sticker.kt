package com.mivovo.ie.pair

import org.json.JSONObject

/**
 * A code the user scanned (or pasted): a Wi-Fi code, a JSON form with
 * "name" and "pop", or a bare 8-digit key.
 *
 * ie-<model>-<id>: the model is what lies between "ie-" and the last '-',
 * and the id is the lowercase part after the last '-'.
 */
data class Sticker(val name: String?, val code: String) {
    /**
     * For "ie-plug-mini-A1B2", the model is "plug-mini" and idTail is "a1b2".
     */
    val model: String?
        get() =
            name?.removePrefix("ie-")?.substringBeforeLast('-')
    /** The lowercase part of the name after its last '-'. */
    val idTail: String?
        get() =
            name?.substringAfterLast('-')?.lowercase()

    companion object {
        /**
         * The name, if it starts with "ie-" and has at least two '-' in it;
         * otherwise null.
         */
        private fun ieName(n: String?): String? =
            if (n != null && n.startsWith("ie-") && n.count { it == '-' } >= 2) n else null

        // 8 digits, compact or split 4+4 by a space or '-'.
        private val digits = Regex("""^\d{4}[ -]?\d{4}$""")

        fun parse(text: String): Sticker? {
            val t = text.trim()
            // For "1234 5678", the code is "12345678" and the name is null.
            if (t.matches(digits)) return Sticker(null, t.filter { it.isDigit() })
            return if (t.startsWith("WIFI:", ignoreCase = true)) {
                val f = wifiFields(t.substring(5))
                // The password must be exactly 8 digits; the network name is kept only if it
                // passes ieName.
                if (f["P"].orEmpty().length == 8 && f["P"].orEmpty().all { it in '0'..'9' }) {
                    Sticker(ieName(f["S"]), f["P"].orEmpty())
                } else null
            } else {
                // Text that is not valid JSON gives null.
                val root = runCatching { JSONObject(t) }.getOrNull() ?: return null
                // Keep only the digits of the proof-of-possession.
                val pop = root.optString("pop").filter { it in '0'..'9' }
                // "1234-5678" passes as "12345678"; any other digit count is rejected.
                if (pop.length != 8) return null
                Sticker(ieName(root.optString("name")), pop)
            }
        }

        private fun wifiFields(body: String): Map<String, String> {
            val out = HashMap<String, String>()
            val k = StringBuilder()
            var i = 0
            fun flush() {
                val s = k.toString(); k.setLength(0)
                val j = s.indexOf(':')
                // A field needs a non-empty key before its first ':'. Keys are uppercased, and a
                // later duplicate overwrites an earlier one.
                if (j > 0) out[s.substring(0, j).uppercase()] = s.substring(j + 1)
            }
            while (i < body.length) {
                when (body[i]) {
                    '\\' -> {
                        // A backslash keeps the next character literally, so "\;" stays in the
                        // value; a trailing lone backslash is kept as is.
                        if (i + 1 < body.length) { k.append(body[i + 1]); i++ } else k.append(body[i])
                    }
                    ';' -> flush()
                    else -> k.append(body[i])
                }
                i++
            }
            // Keeps the last field even when no ';' follows it.
            flush()
            return out
        }
    }
}
