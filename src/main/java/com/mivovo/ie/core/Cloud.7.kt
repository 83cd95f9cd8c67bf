package com.mivovo.ie.core

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Cloud {
    private lateinit var app: Context

    @Volatile
    var onSwitched: (() -> Unit)? = null

    internal val lock = Mutex()
    internal lateinit var cfg: Cfg

    private val _homes = MutableStateFlow<List<HomeEntry>>(emptyList())

    private var maxHomes: Int = 0

    /** Refresh the user's home list (GET /me): list, owner/role, plan ceiling,
     * and the household's presence (pres). */
    suspend fun loadHomes() {
        if (!signedIn()) return
        // A network failure, a failed response or a missing "list" returns early and leaves the
        // previous homes and maxHomes unchanged.
        val r = runCatching { CloudApi.get("/me") }.getOrNull() ?: return
        if (!r.ok) return
        val list = r.body.optJSONArray("list") ?: return
        // If "max" is absent, the ceiling defaults to 20.
        maxHomes = r.body.optInt("max", 20)
        _homes.value = (0 until list.length()).map { i ->
            val o = list.getJSONObject(i)
            val out = o.optString("id"); val lbl = o.optString("label")
            HomeEntry(out, if (lbl.isEmpty()) localName(out) else lbl, o.optBoolean("owner"), o.optString("role"))
        }
        // presence: who's in this household, by cloud identity
        r.body.optJSONArray("pres")?.let { pa ->
            Presence.fromCloud(app, (0 until pa.length()).map { pa.optString(it) }.toSet())
        }
    }

    /**
     * The open home takes its name from memory, others from their saved home.json; any failure,
     * such as a missing file or bad JSON, gives "".
     */
    private fun localName(id: String): String = try {
        if (id == cfg.homeId) HomeStore.data.value.homeName
        else HomeStore.parse(org.json.JSONObject(java.io.File(app.filesDir, "homes/$id/home.json").readText())).homeName
    } catch (_: Throwable) { "" }

    /** Delete a NON-open home from the cloud (await it, then wipe locally +
     * refresh the row). Owner-only. */
    suspend fun deleteOtherHome(id: String): String? {
        if (id == cfg.homeId) return "Open another home first."
        val e = _homes.value.find { it.id == id }
        if (e == null || !e.owner) return "Only its owner deletes a home."
        val r = runCatching { CloudApi.delete("/homes/$id") }.getOrNull()
            ?: return "No internet: try again."
        if (!r.ok) return r.error
        // Local files are wiped only after the cloud confirms the delete, so a failed call keeps
        // them.
        File(app.filesDir, "homes/$id").deleteRecursively()
        loadHomes()
        return null
    }

    /**
     * The Mutex makes concurrent switches run one at a time.
     */
    suspend fun switchHome(target: String): String = lock.withLock {
        switchLocked(target)
    }

}
