package com.mivovo.ie.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home sharing: roles and handing the home over.
 */
object Sharing {
    @Volatile
    private var homeId: String? = null

    @Volatile
    internal var ownerUid: String? = null

    @Volatile
    internal var uid: String? = null

    @Volatile
    private var xfer: Boolean = false

    internal val _state = MutableStateFlow(State())
    private val work = Mutex()

    /** Wrapped key entries per member uid, keyed by device id. */
    @Volatile
    private var allKeys: Map<String, Map<String, String>> = emptyMap()

    suspend fun setRole(who: String, role: Role): String? {
        val s = homeId ?: return "Not signed in"
        if (_state.value.me != Role.OWNER) return "Only the owner can change roles."
        // The owner role moves only through handOver.
        if (role == Role.OWNER) return "Use Hand over the home for that."
        return try {
            work.withLock {
                val r = CloudApi.post("/homes/$s/role", JSONObject().put("uid", who).put("role", role.id))
                // This return leaves setRole from inside withLock, releasing the lock and skipping
                // kick().
                if (!r.ok) return "Could not change it: ${r.error}"
                refreshHome()
            }
            // Runs outside the lock and only after the role change succeeded.
            kick()
            null
        } catch (e: Exception) {
            "Could not change it: ${e.message}"
        }
    }

    /** Give the whole home to another member, who must already be an admin. */
    suspend fun handOver(to: String): String? {
        val h = homeId ?: return "Not signed in"
        if (uid == null) return "Not signed in"
        // Checks read one snapshot so the role and member list agree.
        val snap = _state.value
        if (snap.me != Role.OWNER) return "Only the owner can hand the home over."
        val promoted = snap.people.firstOrNull { it.uid == to }
        // A uid missing from people also fails here, since a null role is never ADMIN.
        if (promoted?.role != Role.ADMIN) return "Make them an admin first."

        // Only devices held directly: not shared in, not account-linked and not pending.
        val devices = HomeStore.data.value.devices.filter {
            it.share == null && it.acc.isEmpty() && !it.waiting
        }
        // If two devices share an id, associate keeps the last one's key.
        val keys = devices.associate { it.id to it.key }
        // A member with no key entries gets an empty revoke object.
        val mine = allKeys[to].orEmpty()

        return try {
            work.withLock {
                val revoke = JSONObject()
                for ((dev, packed) in mine) {
                    // Revoke the first part of each key entry the new owner already holds.
                    parseEntry(packed)?.first?.takeIf { it.isNotEmpty() }?.let {
                        revoke.put(dev, JSONArray(listOf(it)))
                    }
                }
                val body = JSONObject()
                    .put("to", to)
                    .put("keys", JSONObject(keys))
                    .put("revoke", revoke)
                val res = CloudApi.post("/homes/$h/handover", body)
                // On failure ownerUid, xfer and the state stay as they were.
                if (!res.ok) return "Could not hand the home over: ${res.error}"

                // Ownership has moved; this account is now an admin.
                ownerUid = to
                xfer = true
                _state.update { it.copy(me = Role.ADMIN, transferring = true) }
                refreshHome()
            }
            null
        } catch (e: Exception) {
            "Could not hand the home over: ${e.message}"
        }
    }
}
