package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.Volatile

object Sharing {
    @Volatile
    private var homeId: String? = null

    @Volatile
    internal var uid: String? = null

    internal val _state = MutableStateFlow(State())

    /** Access ids of each device's live shares, by device id. */
    private val _shareAccs = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    suspend fun shareDevice(d: SavedDevice, untilMs: Long, myName: String): Pair<String?, String?> {
        val h = homeId ?: return null to "Sign in first: sharing needs your account."
        if (uid == null) return null to "Sign in first"
        if (!_state.value.canManage) return null to "Only the owner or an admin can share a device."
        // the device has to be reachable and on firmware that can share
        val live = DeviceHub.liveOf(d.id)
        if (!live.online) return null to "${d.name} is offline: it has to be reachable to let someone in."
        if (live.accessAll <= 0) return null to "Update ${d.name}'s firmware first: this one cannot share."
        // a fresh access id and key for this share, handed to the device first
        val (accId, aK) = Ie1.newAccess()
        // The device takes seconds while the cloud row keeps milliseconds, e.g. 90_000 ms becomes
        // 90. A value of 0 or less means no end.
        val until = if (untilMs > 0) untilMs / 1000 else 0L
        val armIr = DeviceHub.sendWrapped(d.id, "_acc") { _, _ ->
            JSONObject().put("id", accId).put("key", hex(aK)).put("until", until).toString()
        }
        // The finally below is not reached on this path, so the key is wiped here.
        if (armIr != null) { aK.fill(0); return null to "${d.name}: $armIr" }
        val code = newCode()
        return try {
            val call = CloudApi.post("/shares", JSONObject()
                .put("code", code).put("h", h).put("byName", myName)
                .put("dev", JSONObject().put("id", d.id).put("name", d.name)
                    .put("model", d.model).put("kind", d.kind))
                .put("until", untilMs).put("acc", accId).put("key", hex(aK)))
            if (!call.ok) error(call.error.toString())
            code to null
        } catch (e: Exception) {
            // the share was not stored: take the access back off the device
            DeviceHub.sendWith(d.id, "_acc") { _ ->
                JSONObject().put("id", accId).put("remove", true).toString()
            }
            null to "Could not share it: ${e.message}"
        } finally {
            aK.fill(0)
        }
    }

    suspend fun sharesOf(deviceId: String): List<Share> {
        val h = homeId ?: return emptyList()
        return runCatching {
            val accs = HashSet<String>()
            val r = CloudApi.get("/homes/$h/shares?dev=$deviceId")
            if (!r.ok) error(r.error.toString())
            val raw = r.body.optJSONArray("shares") ?: JSONArray()
            val out = mutableListOf<Share>()
            for (o in List(raw.length()) { raw.getJSONObject(it) }) {
                val until = o.optLong("until")
                val code = o.getString("code")
                // expired: delete the row and leave it out
                if (until in 1..System.currentTimeMillis()) {
                    runCatching { CloudApi.delete("/shares/$code") }; continue
                }
                o.optString("acc").ifEmpty { null }?.let { accs.add(it) }
                // A JSON null or empty "to" both become null.
                val toUid = if (o.isNull("to")) null else o.optString("to").ifEmpty { null }
                out += Share(code, deviceId, o.optJSONObject("dev")?.optString("name") ?: "",
                    until, toUid, o.optString("toName"), o.optString("byName"))
            }
            // Replaces this device's set with the access ids of unexpired rows only. On any
            // failure the map stays as it was.
            _shareAccs.update { it + (deviceId to accs) }
            out
        }.getOrDefault(emptyList())
    }

}
