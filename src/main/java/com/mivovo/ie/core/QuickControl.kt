package com.mivovo.ie.core

import android.content.Context
import com.mivovo.ie.net.Ie1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object QuickControl {

    /**
     * Switch power for [ids] (null = every device) on or off: try each device
     * on this Wi-Fi, fall back to a cloud command for whatever did not answer
     * locally. Returns null when every target took the change, else a short
     * reason for a toast.
     */
    suspend fun power(ctx: Context, ids: List<String>?, on: Boolean): String? =
        withContext(Dispatchers.IO) {
            // Load both stores before reading devices and the home id.
            HomeStore.init(ctx); Cloud.init(ctx)
            val v = if (on) "1" else "0"
            // Displays, waiting devices and those with an empty key are skipped even when listed
            // in ids.
            val targets = HomeStore.data.value.devices.filter {
                (ids == null || it.id in ids) &&
                Kind.of(it.kind) != Kind.DISPLAY &&
                !it.waiting && it.key.length > 0
            }
            if (targets.isEmpty()) return@withContext "No devices to switch"

            // Local first; whatever did not answer here falls back to the cloud.
            val missed = coroutineScope {
                targets.map { d ->
                    async {
                        // No known host means no local attempt; the device counts as missed.
                        val host = d.host ?: return@async (d to false)
                        d to (Ie1.set(d, host, "power", v) is Ie1.Result.Ok)
                    }
                }.awaitAll().filter { !it.second }.map { it.first }
            }
            if (missed.isEmpty()) return@withContext null

            val home = Cloud.currentHomeId()
            // Shared devices never go through the cloud, so they end up in failed.
            val viaCloud = missed.filter { it.share == null }
            if (home == null || viaCloud.isEmpty()) {
                return@withContext missed.joinToString { it.name } + ": not reached on this Wi-Fi"
            }
            // A thrown request or a null response is reported as no connection.
            val res = runCatching {
                CloudApi.post("/homes/$home/control", JSONObject()
                    .put("devs", JSONArray(viaCloud.map { it.id }))
                    .put("k", "power").put("v", v))
            }.getOrNull() ?: return@withContext "No internet, and not on the home's Wi-Fi"
            if (res.code == 409) return@withContext "Away from home this needs Remote & Voice on (ie app, Me)"
            if (!res.ok) return@withContext res.error
            val results = res.body.optJSONObject("results") ?: JSONObject()
            // An id the reply omits or marks anything but "ok" counts as failed.
            val failed = viaCloud.filter { results.optString(it.id) != "ok" } +
                missed.filter { it !in viaCloud }
            if (failed.isEmpty()) null
            else failed.joinToString { it.name } + " did not answer"
        }
}
