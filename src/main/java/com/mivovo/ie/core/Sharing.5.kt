package com.mivovo.ie.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Sharing {

    @Volatile
    private var homeId: String? = null

    internal val _state = MutableStateFlow(State())

    // Serialises membership changes against the cloud.
    private val work = Mutex()

    suspend fun cancelInvite(code: String): String? {
        return try {
            val res = CloudApi.delete("/invites/$code")
            if (!res.ok) return "Could not cancel it: ${res.error}"
            refreshInvites()
            null
        } catch (e: Exception) {
            "Could not cancel it: ${e.message}"
        }
    }

    /**
     * Looks an invite up by its code. Returns the invite, or a message telling
     * why it cannot be used.
     */
    suspend fun lookUp(code: String): Pair<InviteInfo?, String?> {
        return try {
            val res = CloudApi.get("/invites/$code")
            val b = res.body
            if (res.code == 404 || res.code == 400)
                return null to "This invite is not valid. Ask for a new one."
            if (!res.ok) return null to "Could not read the invite: ${res.error}"
            // optString gives the text "null" for a JSON null, so isNull is checked first; null or
            // empty means unused.
            if (!b.isNull("used") && b.optString("used").isNotEmpty())
                return null to "This invite was already used. Ask for a new one."
            // A missing exp reads as 0, so the invite counts as expired.
            if (b.optLong("exp") < System.currentTimeMillis())
                return null to "This invite has expired. Ask for a new one."
            // getString throws when "h" is absent; the catch turns that into a read error.
            InviteInfo(
                code,
                b.getString("h"),
                b.optString("home").ifEmpty { "a home" },
                Role.of(b.optString("role")) ?: Role.MEMBER,
                b.optString("byName")
            ) to null
        } catch (e: Exception) {
            null to "Could not read the invite: ${e.message}"
        }
    }

    private suspend fun refreshHome() {                    // read the truth back
        val id = homeId ?: return
        // Failure here is dropped; the removal has already succeeded.
        val res = runCatching { CloudApi.get("/homes/$id") }.getOrNull() ?: return
        if (res.ok) Cloud.noteHome(HomeDoc(id, res.body))
    }

    /**
     * Removes the person with uid [who] from the home. Returns null on success
     * (or when no such person is listed), otherwise a message for the user.
     */
    suspend fun remove(who: String): String? {
        val id = homeId ?: return "Not signed in"
        val value = _state.value
        // Checked against the cached state; an unlisted uid returns null without a cloud call.
        val person = value.people.firstOrNull { it.uid == who } ?: return null
        if (person.role == Role.OWNER) return "The owner cannot be removed."
        // An admin may only remove plain members.
        if (value.me != Role.OWNER && (value.me != Role.ADMIN || person.role != Role.MEMBER))
            return "Only the owner can remove an admin."
        return try {
            work.withLock {
                val res = CloudApi.post("/homes/$id/remove", JSONObject().put("uid", who))
                // withLock is inline, so this return leaves remove itself: the lock is released
                // and kick() is skipped.
                if (!res.ok) return "Could not remove ${person.name}: ${res.error}"
                refreshHome()
            }
            kick()
            null
        } catch (e: Exception) {
            "Could not remove ${person.name}: ${e.message}"
        }
    }
}
