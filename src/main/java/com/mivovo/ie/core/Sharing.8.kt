package com.mivovo.ie.core

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object Sharing {

    @Volatile
    private var homeId: String? = null

    @Volatile
    private var uid: String? = null

    // Owner side: stop a share. Best-effort removal of the recipient's access on the device,
    // then delete the share record. Returns an error message, or null.
    suspend fun stopSharing(s: Share): String? {
        // Look up the recipient's access id; any failure leaves it null.
        val recipientAcc: String? = kotlin.runCatching {
            val r = CloudApi.get("/shares/${s.code}").takeIf { it.ok }
            // An empty "acc" counts as no access id, so no device call is made.
            r?.body?.optString("acc")?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        // Ask the owned device to drop that access; a non-null reply is followed by a cloud revoke.
        if (recipientAcc != null && HomeStore.device(s.deviceId) != null) {
            DeviceHub.sendWith(s.deviceId, "_acc") { "$it $recipientAcc" }?.let { _ ->
                homeId?.let {
                    // The revoke is skipped when homeId is unset, and its failure is ignored.
                    kotlin.runCatching { revoke(it, mapOf(s.deviceId to listOf(recipientAcc))) }
                }
            }
        }
        // Always remove the record and report a failure to the owner.
        return try {
            val r = CloudApi.delete("/shares/${s.code}")
            if (!r.ok) "Could not stop sharing: ${r.error}" else null
        } catch (e: Exception) {
            "Could not stop sharing: ${e.message}"
        }
    }

    suspend fun claimShare(code: String, myName: String): String? {
        val who = uid ?: Cloud.signedInUid()
            ?: return "Sign in first: a shared device comes to your account."
        // Any failure is logged and reported as a link that no longer works.
        return try {
            val r = CloudApi.post("/shares/$code/claim", JSONObject().put("toName", myName))
            if (!r.ok) throw IllegalStateException(r.error.toString())
            // A failed refresh also ends in the "not valid" message.
            loadMyShares(who)
            null
        } catch (e: Exception) {
            Log.w("ie-share", "claim", e)
            "This link is not valid any more (already taken, stopped, or ended). Ask for a new one."
        }
    }

    suspend fun loadMyShares(who: String? = null) {
        if (who == null && uid == null && Cloud.signedInUid() == null) return
        val r = CloudApi.get("/shares")
        // On a failed fetch the current shared list stays as it is.
        if (!r.ok) return
        val arr = r.body.optJSONArray("shares") ?: JSONArray()
        val now = System.currentTimeMillis()
        val rows = (0 until arr.length()).map { arr.getJSONObject(it) }
        val fresh = rows.mapNotNull { s ->
            // GC: delete anything expired, then drop it from the displayed list.
            val exp = s.optLong("until")
            // A row without "code" throws here, so nothing gets replaced.
            val code = s.getString("code")
            // A missing or zero "until" means no expiry, so only a positive time already past
            // counts: until=0 is kept, until=now-1 is deleted.
            if (exp in 1..now) {
                runCatching { CloudApi.delete("/shares/${code}") }
                return@mapNotNull null
            }
            val dev = s.optJSONObject("dev") ?: return@mapNotNull null
            val id = dev.optString("id")
            if (id.isEmpty()) return@mapNotNull null
            val existing = HomeStore.device(id)
            val from = s.optString("byName")
            SavedDevice(
                id = id, name = dev.optString("name").ifEmpty { "Device" }, wsUrl = null,
                model = dev.optString("model"), kind = dev.optString("kind"),
                key = s.optString("key"),
                host = existing?.host, fw = existing?.fw ?: "",
                addedAt = existing?.addedAt ?: now,
                labels = if (from.isNotEmpty()) (existing?.labels ?: emptyMap()) + ("_by" to from) else existing?.labels ?: emptyMap(),
                accessBlob = s.optString("acc"), share = code, until = exp,
            )
        }
        HomeStore.setShared(fresh)
    }

    // Recipient drops a share they were given ("do not want it any more"): delete the entitlement
    // and remove the local card. Returns an error string, or null.
    suspend fun leaveShare(d: SavedDevice): String? {
        val code = d.share ?: return null
        return try {
            val r = CloudApi.delete("/shares/$code")
            if (!r.ok) return "Could not remove it: ${r.error}"
            // setShared takes the whole shared list, so this keeps every other shared device and
            // drops only the one with this code.
            HomeStore.setShared(HomeStore.data.value.devices.filter { x -> x.share != null && x.share != code })
            null
        } catch (e: Exception) {
            "Could not remove it: ${e.message}"
        }
    }

}
