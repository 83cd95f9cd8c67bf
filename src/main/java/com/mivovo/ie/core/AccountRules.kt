package com.mivovo.ie.core

import org.json.JSONObject
import kotlin.text.Regex

/**
 * The pure decisions behind signing in: what counts as a sane account, whose home this phone
 * is holding, how account-shaped answers read to a cloud session, and how a device can carry
 * its home as a copy.
 *
 * Everything here is input to output, no Android types.
 */
object AccountRules {

    /** Where a signed-in account's home stands on this phone. */
    enum class LocalHome { EMPTY, MINE, FOREIGN, ASK_CLOUD }

    const val MIN_PASSWORD = 8

    // Something, an @, a domain, a dot, and at least two more characters; no spaces.
    private val email = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")

    fun looksLikeEmail(s: String) = email.matches(s.trim())

    /** True if the field holds any character beyond printable ASCII: the IME's tell. */
    fun foreignLetters(s: String): Boolean = s.any { it.code > 126 }

    /** Non-null: a plain reason to show. Null: safe to send. */
    fun problem(email: String, password: String, creating: Boolean): String? {
        if (email.isBlank()) return "Type your email address."
        // The keyboard check runs before the format check, so non-ASCII input gets the keyboard
        // message.
        if (foreignLetters(email)) {
            return "The email has letters from another keyboard. Switch the keyboard to English."
        }
        if (!looksLikeEmail(email)) return "That email address does not look right."
        if (password.isEmpty()) return "Type your password."
        // The keyboard and length rules apply only when creating. Signing in only needs a
        // non-empty password.
        if (creating && foreignLetters(password)) {
            return "The password has letters from another keyboard. " +
                "Switch the keyboard to English and type it again."
        }
        if (creating && password.length < MIN_PASSWORD) {
            return "Choose a longer password: at least $MIN_PASSWORD characters."
        }
        return null
    }

    /**
     * Whose home this phone is holding, keyed on user ids.
     */
    fun whoseLocalHome(
        pristine: Boolean,
        owner: String?,
        member: String?,
        uid: String,
        homeId: String?,
        accountHomes: Collection<String>,
    ): LocalHome = when {
        // Order matters here. Pristine beats any record, and a recorded owner or member decides
        // before homeId or accountHomes are checked.
        pristine -> LocalHome.EMPTY
        // Recorded, by account id. Either role is us.
        owner == uid || member == uid -> LocalHome.MINE
        // Recorded, and someone else's.
        owner != null || member != null -> LocalHome.FOREIGN
        // Nothing recorded and no home id: treat it as this account's.
        homeId == null -> LocalHome.MINE
        // Nothing on this phone says which. Trust the homes this account already has on file;
        // otherwise, only the cloud can say.
        homeId in accountHomes -> LocalHome.MINE
        else -> LocalHome.ASK_CLOUD
    }

    /** What a cloud verdict means for this phone, if it is one. 200/403/404 speak; the rest do not. */
    fun cloudSays(code: Int): LocalHome? = when (code) {
        200 -> LocalHome.MINE
        403 -> LocalHome.FOREIGN
        // A 404 reads as this account's home, the same as a 200.
        404 -> LocalHome.MINE
        else -> null
    }

    // ------------------------------------------------------------- home wrappers

    /**
     * Wrap the home copy as the device will keep it: its own, plus the one it arrived with if
     * they differ; if the two are the same it is written once.
     */
    fun packCopy(home: String, base: String?): String {
        val o = JSONObject().put("ie", 2).put("c", home)
        when {
            base == null -> {}
            // This flag stands in for a duplicate "b". unpackCopy returns c as the original when
            // the flag is set.
            base == home -> o.put("same", true)
            else -> o.put("b", base)
        }
        return o.toString()
    }

    /**
     * Unwrap a stored copy into (current, original). A bare string that is not our wrapper is
     * read as the current copy, and also as the original when its saved revision is above 0.
     */
    fun unpackCopy(text: String, savedAtRev: Long): Pair<String, String?> {
        val w = runCatching { JSONObject(text) }.getOrNull()
        // optInt gives 0 when "ie" is absent, so only objects marked 2 that also hold "c" count as
        // wrappers.
        if (w != null && w.optInt("ie") == 2 && w.has("c")) {
            val c = w.getString("c")
            val b = when {
                w.has("b") -> w.getString("b")
                w.optBoolean("same") -> c
                else -> null
            }
            return c to b
        }
        // Anything that is not our wrapper, whether plain text or other JSON, becomes the current
        // copy. At revision 0 it has no original.
        return text to (if (savedAtRev > 0) text else null)
    }
}
