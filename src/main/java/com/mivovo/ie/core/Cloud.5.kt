package com.mivovo.ie.core

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object Cloud {

    internal val scope = CoroutineScope(SupervisorJob())
    internal val lock = Mutex()
    private var available = false

    /** Values per installation id, checked against 33 in [oldPhones]. */
    @Volatile private var apps: Map<String, Long> = emptyMap()

    /** When the server home doc was last read. */
    @Volatile internal var homeReadAt = 0L
    @Volatile internal var lastError: String? = null
    internal lateinit var cfg: Cfg

    val moved: StateFlow<Boolean> = MutableStateFlow(false)

    /** Why the user lost their home, shown once; [noticeSeen] clears it. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    /** How the user lost their home, for the notice's wording. */
    internal enum class Gone { LEFT, REMOVED, DELETED }


    /** The server home doc for one homeId: empty on 404, null on any other code or error. */
    internal suspend fun serverGet(homeId: String): HomeDoc? = try {
        // Cancellation is rethrown so a cancelled caller still stops; any other exception gives
        // null, like an unexpected code.
        val r = com.mivovo.ie.core.CloudApi.get("/homes/$homeId")
        when (r.code) {
            200 -> {
                val hd = HomeDoc(homeId, r.body)
                homeReadAt = System.currentTimeMillis()
                val b = r.body
                // optInt gives 0 when "fan" is missing, so only an explicit 1 makes this the fan
                // home.
                val fanHome = if (b != null && b.optInt("fan") == 1) homeId else null
                val fanChanged = fanHome != com.mivovo.ie.net.CloudLink.fanHome
                com.mivovo.ie.net.CloudLink.fanHome = fanHome
                // Record the home's listed and bound devices.
                noteDevs(hd.list("devs").toSet(), hd.list("bound").toSet())
                // Re-publishes the current data, on Main, only when the fan home actually changed.
                if (fanChanged) withContext(Dispatchers.Main) { HomeStore.replaceAll(HomeStore.data.value) }
                // Relay the devices that are listed but not bound.
                CloudSetup.relayHomes(homeId, hd.list("devs").toSet() - hd.list("bound").toSet())
                hd
            }
            404 -> HomeDoc(homeId, null)
            else -> null
        }
    } catch (e: java.util.concurrent.CancellationException) { throw e
        } catch (e: Exception) { null }

    /** Refused only if the home answers 403 both before and after a forced token refresh. */
    internal suspend fun refused(homeId: String): Boolean {
        if (!refusedDeniedOnce(homeId)) return false
        // If the refresh itself fails, the home is not treated as refusing.
        if (runCatching { Auth.accessToken(true) }.isFailure) return false
        return refusedDeniedOnce(homeId)
    }

    /**
     * A thrown request counts as not denied, so network errors never remove the user.
     */
    private suspend fun refusedDeniedOnce(homeId: String): Boolean = try {
        com.mivovo.ie.core.CloudApi.get("/homes/$homeId").code == 403
    } catch (e: Exception) { false }

    /** Whether cfg still names this home and has a uid. */
    internal fun stillHolds(homeId: String): Boolean = cfg.homeId == homeId && cfg.uid != null

    fun checkRemoved(homeId: String) {
        // stillHolds is checked after the slow refusal check, since cfg may name another home by
        // then.
        scope.launch { if (refused(homeId) && stillHolds(homeId)) removedFromHome() }
    }

    /** Leaves the current home and starts a fresh cloud home, falling back to [afterSignIn]. */
    private suspend fun removedFromHome(left: Boolean = false) {
        val u = verifiedUser() ?: return
        // Read before dropHome and newIdentity run; a null id becomes an empty set below.
        val owed = cfg.homeId
        Log.i("ie-cloud", "${if (left) "left" else "removed from"} home $owed")
        dropHome(if (left) Gone.LEFT else Gone.REMOVED)
        newIdentity()
        lastError = null; relisten()
        if (!createCloudHome(u.sub, setOfNotNull(owed))) afterSignIn(u.sub)
    }

    /** Drops the current home, keeping only shared devices, and says why in [notice]. */
    internal fun dropHome(why: Gone) {
        // Read before replaceAll, which swaps in data holding only the shared devices.
        val name = HomeStore.data.value.homeName
        HomeStore.replaceAll(HomeStore.Data(devices = HomeStore.data.value.devices.filter { it.share != null }))
        _notice.value = when (why) {
            Gone.LEFT -> "You left \"$name\"."
            Gone.REMOVED -> "You are no longer in \"$name\": its owner or an admin removed you."
            Gone.DELETED -> "\"$name\" was deleted by its owner."
        }
    }

    fun noticeSeen() { _notice.value = null }

    /** The signed-in account's uid, or null when the cloud is unavailable or no one is signed in. */
    fun signedInUid(): String? = if (available && signedIn()) cfg.uid else null

    /** The user's display name, else the part of their e-mail before '@'. */
    fun myName(): String = currentUser()?.name?.takeIf { it.isNotBlank() }
        ?: ((cfg.email ?: currentUser()?.email.orEmpty()).substringBefore('@'))

    /** Other phones seen in the last 30 days whose value in [apps] is below 33 (or missing). */
    fun oldPhones(): Int {
        // Missing or malformed phones JSON counts as no phones, giving 0.
        val last = runCatching { org.json.JSONObject(cfg.phones) }.getOrDefault(org.json.JSONObject())
        val now = System.currentTimeMillis()
        // 30 days is 2,592,000,000 ms; a phone with no entry in apps counts as 0, so it is
        // included.
        return last.keys().asSequence().count { id ->
            id != cfg.install && now - last.optLong(id) < 30 * 86400_000L &&
                (apps[id] ?: 0L) < 33
        }
    }

    /** Pulls now under the lock; if the pull asks for it, schedules another run in ten seconds. */
    suspend fun refreshNow() {
        if (!signedIn()) return
        lock.withLock {
            // Pull failures are swallowed here, so refreshNow never throws them.
            runCatching { if (pullLocked(true)) schedule(10000L) }
        }
    }
}
