package com.mivovo.ie.core

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Cloud {

    private lateinit var app: Context
    internal var cfg: Cfg

    @Volatile
    internal var foreground = false

    internal var timer: Job? = null

    internal val lock = Mutex()

    private val _homes = MutableStateFlow<List<HomeEntry>>(emptyList())

    private var maxHomes: Int

    private val SLOT_FILES: List<String>

    // Start a brand-new, empty home under a fresh identity and bind it to this account.
    // Returns null on success, else a short reason.
    suspend fun createHome(name: String): String? = lock.withLock {
        val user = verifiedUser() ?: return "Sign in first."
        if (_homes.value.size >= maxHomes)
            return "An account has at most $maxHomes homes."
        // Captured before newIdentity() replaces cfg.homeId; it names the backup folder and the
        // log line.
        val oldId = cfg.homeId
        // 1) Push any unsaved changes first, while still on the old home.
        timer?.cancel()
        // NonCancellable lets the push finish even if the caller is cancelled; runCatching keeps a
        // failed push from stopping the create.
        runCatching { withContext(NonCancellable) { pushLocked(force = false) } }
        stopListening()
        withContext(Dispatchers.Main) { beginCreateHome() }
        // 2) Park the old home's slot files, then drop the state cache and reset the store.
        val backupDir = oldId?.let {
            // With no old id there is no backup, so a failed bind has no slot files to copy back.
            File(app.filesDir, "homes/$it").also { d -> d.mkdirs() }
        }
        backupDir?.let { bk ->
            SLOT_FILES.forEach { slot ->
                val f = File(app.filesDir, slot)
                if (f.exists()) f.copyTo(File(bk, slot), overwrite = true)
            }
        }
        File(app.filesDir, "state_cache.json").delete()
        HomeStore.replaceAll(HomeStore.Data())
        // 3) A fresh identity for the new home.
        newIdentity()
        // 3b) Bind the new identity to this account on the server.
        val bind = runCatching { createCloudHome(user.sub, fresh = true) }
        // A thrown exception and a false result both count as a failed bind.
        if (!bind.getOrDefault(false)) {
            // Roll back to the previous home so the app isn't stuck half-switched.
            backupDir?.let { bk ->
                SLOT_FILES.forEach { slot ->
                    val f = File(bk, slot)
                    if (f.exists()) f.copyTo(File(app.filesDir, slot), overwrite = true)
                }
            }
            loadCfg(); HomeStore.reload()
            if (foreground) relisten()
            withContext(Dispatchers.Main) { reportCreateFailure() }
            return "Could not make the home: check the internet and try again."
        }
        // Relies on newIdentity() having set homeId; throws if it is still null.
        val newId = cfg.homeId!!
        // 4) Best-effort: set the home label; a failed rename doesn't fail the create.
        if (name.isNotBlank()) {
            runCatching { CloudApi.put("/homes/$newId/label",
                JSONObject().put("label", name.trim())) }
            // The local name is set even when the server label call failed.
            HomeStore.setHomeName(name.trim())
        }
        // Refresh the home list, log the switch and listen again.
        loadHomes()
        Log.i("ie-cloud", "home $oldId -> new home $newId")
        if (foreground) relisten()
        withContext(Dispatchers.Main) { finishCreateHome() }
        return null
    }

}
