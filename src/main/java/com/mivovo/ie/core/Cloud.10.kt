package com.mivovo.ie.core

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Cloud {
    @Volatile
    private var lastError: String? = null

    @Volatile
    private var sent: Sent? = null

    private var waitingDoc: HomeDoc? = null

    private val _state: MutableStateFlow<State> = MutableStateFlow(State.SignedOut())

    private val lock = Mutex()

    private lateinit var cfg: Cfg

    enum class Gone { LEFT, REMOVED, DELETED }

    /** Rename the cloud home, then reload the home list. Returns an error text, or null on success. */
    suspend fun setHomeLabel(name: String): String? {
        val home = cfg.homeId ?: return "No home"
        val label = name.trim()
        val res = runCatching {
            CloudApi.put("/homes/$home/label", JSONObject().put("label", label))
        }.getOrNull() ?: return "No internet"
        if (!res.ok) return res.error
        loadHomes()
        return null
    }

    suspend fun leaveHome(): String? = lock.withLock {
        val user = verifiedUser() ?: return@withLock "Sign in first"
        // With no home there is nothing to leave, which counts as success.
        val homeId = cfg.homeId ?: return@withLock null
        if (cfg.owner == user.sub) {
            return@withLock "The owner cannot leave: hand the home over to an admin first."
        }
        Log.i("ie-cloud", "leaving home $homeId")
        val res = try {
            CloudApi.post("/homes/$homeId/leave")
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { return@withLock "Could not leave: " + message(e) }
        // 403 is treated as already left.
        if (!res.ok && res.code != 403) return@withLock "Could not leave: " + res.error
        removedFromHome(true)
        null
    }

    /**
     * The cloud home no longer exists: re-check the account with a fresh
     * token, then start over under a new identity.
     */
    internal suspend fun homeGone() {
        Log.i("ie-cloud", "cloud home ${cfg.homeId} is gone")
        // A delete in progress expects the home to vanish, so nothing is reset.
        if (cfg.deleting) return   // a delete is in progress
        val user = verifiedUser()
        if (user == null) { newIdentity(); return }
        try {
            // A forced refresh is what surfaces a deleted account as Auth.AccountGone.
            Auth.accessToken(force = true)
            // Only a home owned by someone else is dropped as DELETED; an unknown owner or our own
            // keeps it.
            if (cfg.owner != null && cfg.owner != user.sub) dropHome(Gone.DELETED)
            newIdentity()
            afterSignIn(user.sub)
        } catch (e: Auth.AccountGone) {
            accountGone()
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            Log.w("ie-cloud", "home gone", e)
            unstick("Could not reach your backup: ${e.message}")
        }
    }

    /**
     * The account itself no longer exists: forget it and sign out,
     * keeping the home on this phone.
     */
    private suspend fun accountGone() {
        // The plugin hears of it before the auth data is forgotten.
        withContext(Dispatchers.Main) { Plugin.accountGone() }
        Auth.forget()
        newIdentity()
        cfg.uid = null; cfg.email = null; cfg.deleting = false
        saveCfg()
        waitingDoc = null; lastError = null; sent = null
        _state.value = State.SignedOut(
            message = "This account was deleted or signed out on another phone. " +
            "Your home is still on this phone."
        )
    }

    /**
     * Pull the home document from the server, at most once per 12 hours
     * unless forced. Caller holds [lock].
     */
    internal suspend fun pullLocked(force: Boolean = false): Boolean {
        val homeId = cfg.homeId ?: return false
        // 43_200_000 ms is 12 h (12 × 60 × 60 × 1000), so a pull 11 hours after the last one is
        // skipped unless forced.
        if (!force && System.currentTimeMillis() - cfg.lastPull < 43_200_000L) return false
        val doc = serverGet(homeId)
        if (doc == null) {
            // No document: leave the home only if the server refused us.
            if (!stillHolds(homeId)) return false
            if (refused(homeId)) removedFromHome()
            return false
        }
        // The timestamp only advances once the server answered, so a failed fetch is retried on
        // the next call.
        cfg.lastPull = System.currentTimeMillis()
        saveCfg()
        if (!doc.exists()) { homeGone(); return false }
        return adopt(doc)
    }
}
