package com.mivovo.ie.core

import android.util.Log
import kotlin.sequences.asSequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

internal object Sharing {
    internal val _state = MutableStateFlow(State())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These maps are swapped for new ones and never changed in place, so readers on any thread see
     * a whole map.
     */
    @Volatile private var allKeys: Map<String, Map<String, String>> = emptyMap()
    @Volatile private var revokeList: Map<String, List<String>> = emptyMap()
    @Volatile private var homeId: String? = null
    @Volatile private var uid: String? = null
    @Volatile private var keysLoaded = false
    @Volatile private var docSeen = false
    @Volatile private var secrets: Map<String, Pair<String, String>> = emptyMap()

    // Record the keys one member has shared; merged into what we already hold unless replace is set.
    private fun noteKeys(uid: String, ks: Map<String, String>, replace: Boolean = false) {
        // For an id present in both maps, the value in ks wins.
        val merged = if (replace) ks else (allKeys[uid] ?: emptyMap()) + ks
        allKeys = allKeys + (uid to merged)
    }

    private fun applyKeys(docs: Map<String, JSONObject>) {
        val m = HashMap<String, Map<String, String>>()
        var revokedAt: Map<String, List<String>> = emptyMap()
        docs.forEach { (uid, d) ->
            if (uid == "_revoke") {
                // The "_revoke" doc holds string lists per entry instead of keys.
                revokedAt = d.keys().asSequence().associateWith { id ->
                    d.optJSONArray(id)?.let { arr -> List(arr.length()) { arr.optString(it) } }.orEmpty()
                }
            } else m[uid] = strMap(d)
        }
        // The keyring is replaced whole, not merged, so members missing from docs are dropped.
        // keysLoaded is set only after both maps are assigned.
        allKeys = m
        revokeList = revokedAt
        keysLoaded = true
    }

    // Reload the home's whole keyring from the cloud.
    private suspend fun refreshAll() {
        val h = homeId ?: return
        val r = CloudApi.get("/homes/$h/keys")
        if (r.code == 403) {
            // A 403 marks the keys unloaded before checking whether we were removed from the home.
            keysLoaded = false
            Cloud.checkRemoved(h)
            return
        }
        // Other failures keep the keys already held.
        if (!r.ok) return
        applyKeys(r.body.optJSONObject("docs")?.let { docs ->
            docs.keys().asSequence().associateWith { docs.getJSONObject(it).optJSONObject("d") ?: JSONObject() }
        }.orEmpty())
    }

    private fun countWaiting() {
        val n = HomeStore.data.value.devices.count { it.share == null && it.waiting }
        _state.update { it.copy(waiting = n) }
    }

    private val reported = HashMap<String, Long>()

    fun accessRefused(d: SavedDevice) {
        val h = homeId ?: return
        if (d.acc.isEmpty() || d.share != null || d.waiting || !_state.value.shared) return
        val now = System.currentTimeMillis()
        // Ask again at most once an hour per device.
        synchronized(reported) {
            if (now - (reported[d.id] ?: 0L) < 3_600_000) return
            // The time is stored before the request is launched, so a request that fails is still
            // not retried within the hour. Check and store share one lock, so concurrent refusals
            // launch only one request.
            reported[d.id] = now
        }
        Log.i("ie-share", "${d.name}: refused access ${d.acc}, asking for it again")
        scope.launch { val u = uid; if (u != null) requestFresh(u, h, d) }
    }

    fun kick() {
        scope.launch {
            val u = uid; val h = homeId
            if (u != null && h != null) kickLoop(u, h)
        }
    }

    fun onForeground() {
        countWaiting()
        if (_state.value.shared || docSeen) kick()
        scope.launch { foregroundRefresh() }
    }

    // Upload the keys of the devices we own under our entry in the home's keyring.
    // Returns null on success, otherwise an error message.
    suspend fun ownerKeysUp(h: String, me: String): String? = try {
        val ownKeys = HomeStore.data.value.devices.filter { it.share == null && !it.waiting && it.acc.isEmpty() }.associate { it.id to it.key }
        val r = CloudApi.put("/homes/$h/keys/$me", JSONObject().put("d", JSONObject(ownKeys)))
        if (!r.ok) throw IllegalStateException(r.error.toString())
        // This runs only after the upload succeeded. replace drops ids of devices we no longer own
        // from our entry.
        noteKeys(me, ownKeys, replace = true)
        secrets = ownKeys.mapValues { (_, k) -> "" to k }
        null
    } catch (e: Exception) { Log.w("ie-share", "owner keys", e); "Could not prepare sharing: ${e.message}" }

    // Start the share update for a newly paired device.
    fun onPaired(d: SavedDevice) {
        val h = homeId ?: return
        val u = uid ?: return
        if (!_state.value.shared) return
        scope.launch { pairedSync(u, h, d) }
    }
}
