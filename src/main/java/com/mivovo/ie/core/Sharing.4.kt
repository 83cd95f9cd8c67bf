package com.mivovo.ie.core

import android.util.Log
import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object Sharing {
    @Volatile private var homeId: String? = null
    @Volatile private var uid: String? = null
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    private val random = SecureRandom()

    // When each device|access pair was first seen with nobody in the home to account for it.
    private val strays = HashMap<String, Long>()

    private suspend fun takeOffStrays(devices: List<SavedDevice>, peopleKnown: Set<String>) {
        // Until Voice has loaded, its access ids are missing and its entries would look stray.
        if (!Voice.state.value.loaded) return
        val accounted = peopleKnown + Voice.accessIds()
        val now = System.currentTimeMillis()
        val stillStray = HashSet<String>()
        for (d in devices) {
            val live = DeviceHub.liveOf(d.id)
            val accx = live.accx
            if (!live.online || accx == null) continue
            if (d.acc.isNotEmpty()) continue
            for (e in accx) {
                if (e.kind != Role.MEMBER.kind && e.kind != Role.ADMIN.kind) continue
                if (e.id in accounted) continue
                val key = "${d.id}|${e.id}"
                stillStray.add(key)
                // getOrPut keeps the first-seen time across passes. The map is a plain HashMap, so
                // every access is synchronized.
                val first = synchronized(strays) { strays.getOrPut(key) { now } }
                if (now - first < STRAY_MS) continue
                // Once the revoke goes through, forget the key.
                val sent = DeviceHub.sendWith(d.id, "_acc") { JSONObject().put("a", e.id).toString() }
                // A null result counts as done. On any other result the key stays, so the next
                // pass retries with its original first-seen time.
                if (sent == null) {
                    Log.i("ie-share", "${d.name}: access ${e.id} belonged to nobody in the home: taken off")
                    stillStray.remove(key)
                }
            }
        }
        // Keys not seen in this pass are dropped, so a pair that goes away and comes back starts
        // its STRAY_MS wait again.
        synchronized(strays) { strays.keys.retainAll(stillStray) }
    }

    /** A 8-character invite code, with no ambiguous characters. */
    fun newCode(): String {
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        // There are 32 symbols, so 32^8 = 2^40, about 1.1 trillion codes.
        return CharArray(8) { alphabet[random.nextInt(alphabet.length)] }.concatToString()
    }

    fun linkFor(code: String, device: Boolean = false) =
        "https://app.example/app/join/?${if (device) "s" else "c"}=$code"

    /** Picks an invite code out of whatever was dropped in: the bare text or a link. */
    fun codeIn(text: String): Pair<String, Boolean>? {
        val t = text.trim()
        // Links match in either case and are uppercased. The "s" parameter marks a device invite.
        Regex("""[?&]([cs])=([0-9A-Za-z]{8})""").find(t)?.let {
            return it.groupValues[2].uppercase() to (it.groupValues[1] == "s")
        }
        // Dashes and spaces are stripped, so "abcd-efgh" gives ("ABCDEFGH", false).
        val bare = t.uppercase().replace("-", "").replace(" ", "")
        if (bare.length == 8 && bare.all { it in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }) return bare to false
        return null
    }

    /** Creates an invite (live for 24 hours) and returns the code to send. Owner/admin only. */
    suspend fun createInvite(role: Role, myName: String): Pair<String?, String?> {
        val h = homeId ?: return null to "Sign in first: sharing needs your account."
        if (uid == null) return null to "Sign in first"
        if (!_state.value.canManage) return null to "Only the owner or an admin can invite."
        if (role == Role.ADMIN && _state.value.me != Role.OWNER) return null to "Only the owner can invite an admin."
        if (_state.value.people.size >= 20) return null to "A home holds 20 people at most."
        val code = newCode()
        return try {
            val r = CloudApi.post("/invites", JSONObject().put("code", code).put("h", h).put("role", role.id)
                .put("byName", myName).put("home", HomeStore.data.value.homeName)
                .put("exp", System.currentTimeMillis() + 86_400_000L))
            if (!r.ok) return null to "Could not make the invite: ${r.error}"
            refreshInvites()
            code to null
        } catch (e: Exception) {
            Log.w("ie-share", "invite", e); null to "Could not make the invite: ${e.message}"
        }
    }

    suspend fun refreshInvites() {
        val h = homeId ?: return
        try {
            val r = CloudApi.get("/homes/$h/invites")
            if (!r.ok) return
            val arr = r.body.optJSONArray("invites") ?: JSONArray()
            val now = System.currentTimeMillis()
            val live = (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val exp = o.optLong("exp")
                // A missing exp reads as 0 and is dropped as expired. An unknown role falls back
                // to MEMBER.
                if (exp < now) null else Invite(o.getString("code"), Role.of(o.optString("role")) ?: Role.MEMBER, exp)
            }.sortedBy { it.exp }
            _state.update { it.copy(invites = live) }
        } catch (e: Throwable) { Log.w("ie-share", "invites", e) }
    }

}
