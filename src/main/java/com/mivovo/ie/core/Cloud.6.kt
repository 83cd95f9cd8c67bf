package com.mivovo.ie.core

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object Cloud {

    // The last push error, or null when the last push went through.
    @Volatile
    internal var lastError: String? = null

    internal val lock = Mutex()

    internal var cfg: Cfg = Cfg()

    private val _notice = MutableStateFlow<String?>(null)

    private val _homes = MutableStateFlow<List<HomeEntry>>(emptyList())
    // The signed-in user's homes and the server's cap on them: what the picker shows.
    val homes: StateFlow<List<HomeEntry>> = _homes
    var maxHomes: Int = 0
        private set

    // Why this phone is no longer part of its home.
    internal enum class Gone {
        LEFT,
        REMOVED,
        DELETED
    }

    // Owner only: uploads the owner keys, marks the home as split and pushes it.
    // Returns a readable reason when it fails, or null.
    suspend fun startSharing(): String? {
        // Every early return below leaves the function from inside withLock, which still releases
        // the lock.
        return lock.withLock {
            if (cfg.split) return@withLock null             // already split
            val me = verifiedUser() ?: return "Sign in first: sharing works through your account."
            if (!signedIn()) return "Your home is not backed up yet: wait a moment and try again."
            if (cfg.owner != me.sub) return "Only the owner can share this home."
            val homeId = cfg.homeId ?: return "Your home is not backed up yet."
            // Upload the keys first; fail before flipping anything.
            Sharing.ownerKeysUp(homeId, me.sub)?.let { return it }
            // The flag is saved before the push so the push carries it. If the push fails, the
            // flag stays set, and a later call returns null at the check above.
            cfg.split = true
            saveCfg()
            pushLocked(force = true)
            lastError?.let { return "The home is not shared yet ($it): try again in a moment." }
            serverGet(homeId)?.let { notePhones(it) }
            relisten()
            null
        }
    }

    // Joins the home an invite points to. Returns a readable reason when it
    // fails or only partly worked, or null.
    suspend fun joinHome(info: Sharing.InviteInfo): String? {
        return lock.withLock {
            val me = verifiedUser() ?: return "Sign in first: you join with your account."
            val uid = me.sub
            // Joining the same home again is only allowed for a phone that was taken out of it.
            // That phone first drops its local copy and takes a new identity.
            if (info.h == cfg.homeId) {
                if (!refused(info.h)) return "You are already in this home."
                Log.i("ie-cloud", "rejoining home ${info.h} this phone was taken out of")
                dropHome(Gone.REMOVED)
                newIdentity()
            }
            // Keep the current home next to the joined one when it has a device
            // without a share and has been synced before.
            val keep = HomeStore.data.value.devices.any { it.share == null } && cfg.rev > 0
            // An own, already synced home the server may drop on join.
            val ownHome = cfg.homeId?.takeIf { cfg.owner == uid && cfg.rev > 0 }
            val res = try {
                val body = JSONObject()
                    .put("code", info.code)
                    .put("name", myName())
                    .put("dropOwn", !keep && ownHome != null)
                    .put("keep", keep)
                CloudApi.post("/join", body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                return "No internet: try again."
            } catch (e: Exception) {
                return "Could not join: " + message(e)
            }
            if (!res.ok) {
                Log.w("ie-cloud", "join: ${res.code} ${res.error}")
                return when {
                    "used" in res.error || "expired" in res.error || res.code == 404 ->
                        "Could not join: the invite may have expired or been used. Ask for a new one."
                    "full" in res.error -> "That home is full: it holds 21 people at most."
                    "leave" in res.error || "not empty" in res.error ->
                        "Leave the home you are in first, or join with another account."
                    else -> "Could not join: ${res.error}"
                }
            }
            // The current home stays, so the joined home is added to the list and switched to
            // instead of replacing cfg.
            if (keep) {
                loadHomes()
                return switchLocked(info.h)
            }
            val doc = serverGet(info.h) ?: return "Joined: the home comes in the next time the app opens."
            val key = CloudCrypto.keyFromDoc(doc.getString("k"))
                ?: return "Joined, but the home has no key in the cloud yet."
            newIdentity()
            _notice.value = null
            cfg.homeId = info.h
            cfg.key = CloudCrypto.b64(key)
            // A rev of 0 marks the joined home as never synced. The config is saved before the
            // home data is loaded.
            cfg.rev = 0L
            saveCfg()
            joinCloudHome(doc, key, uid)
            relisten()
            null
        }
    }
}
