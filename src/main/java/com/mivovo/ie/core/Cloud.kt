package com.mivovo.ie.core

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.mivovo.ie.net.CloudLink
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private const val DELETE_INTERRUPTED =
    "Your account is not fully deleted yet. Tap Delete cloud backup again."

/**
 * Delete the account itself: your data, your sharing, and the sign-in behind them.
 *
 * A password account has to type its password again; a Google account signs in
 * with Google again.
 */
internal suspend fun Cloud.deleteAccount(password: String?, activity: Activity, done: (String?) -> Unit) {
    var error: String? = null
    var refused = false
    try {
        val who = currentUser() ?: throw IllegalStateException("not signed in")

        if (!who.google && !password.isNullOrEmpty()) {
            refused = true
            Auth.signInPassword(who.email, password)
        } else {
            if (!who.google) throw Cloud.MissingPassword()

            Auth.signInGoogle(googleIdToken(activity), who.sub)
        }

        withContext(Dispatchers.Main) { foreground = false; stopListening() }
        timer?.cancel()

        // Nothing listens to the cloud while the delete is in flight. The deleting
        // flag stays set until the backend has confirmed it, so a failed attempt
        // is reported as unfinished.
        lock.withLock {
            cfg.deleting = true
            saveCfg()

            val part = try {
                CloudApi.delete("/account")
            } catch (_: Auth.AccountGone) {
                // Already gone counts as done.
                null
            }
            if (part != null && !part.ok)
                throw IOException("the cloud said ${part.code}: ${part.error}")

            // These are read before the identity and session are cleared.
            val mine = cfg.owner == who.sub
            val home = cfg.member == who.sub

            // Leave the home before Auth.forget() drops the session.
            if (home) dropHome(Cloud.Gone.LEFT)

            // Start over with a fresh identity if this one belonged to the deleted account.
            if (mine || home) newIdentity()
            Auth.forget()
            cfg.uid = null; cfg.email = null; cfg.deleting = false; saveCfg()
            waitingDoc = null; lastError = null; sent = null; verifyNote = null
            Sharing.reset(); _state.value = Cloud.State.SignedOut()
        }
    } catch (e: CancellationException) {
        // A cancellation is passed on, not reported as a failure.
        throw e
    } catch (e: Exception) {
        Log.w("ie-cloud", "delete account", e)
        // The deleting flag is still set only if the backend never confirmed the delete or the
        // cleanup after it failed, so the next screen shows that the account is only partly
        // deleted.
        if (cfg.deleting) lastError = DELETE_INTERRUPTED
        error = when {
            e is Cloud.MissingPassword -> "Type your password to confirm."
            // A wrong password is reported only when the user signed in with a password.
            refused && (e as? Auth.Refused)?.type == "NotAuthorizedException" -> "That password is not right."
            else -> message(e) ?: "Cancelled."
        }
    }

    // done is called exactly once, on the main thread, with null on success.
    withContext(Dispatchers.Main) { done(error) }
    // Listening resumes only when the delete never started and the user is still signed in. After
    // a half-finished delete, the cloud stays quiet.
    if (error != null && !cfg.deleting && currentUser() != null) onForeground()
    publish()
}

private suspend fun Cloud.notifyHomeSwitched() { onSwitched?.invoke() }
private suspend fun Cloud.notifyHomeSwitchedAgain() { onSwitched?.invoke() }

/**
 * The account backup: sign-in state, this phone's cloud config and the scope the sync runs on.
 */
object Cloud {
    /** What was last sent to the cloud for a home, at which revision. */
    internal class Sent(val homeId: String, val rev: Long, val canon: String)

    /**
     * 30 days.
     */
    private const val ACTIVE_MS = 2592000000L
    /**
     * 10 minutes.
     */
    private const val ADDRESS_DELAY_MS = 600000L
    private const val BOUND_RECHECK_MS = 15000L
    /**
     * At most 7 chunks of 3900 bytes, 27300 bytes in all.
     */
    private const val BS_CHUNK_BYTES = 3900
    private const val BS_MAX_CHUNKS = 7
    private const val BS_META = "ie.meta"
    private const val EDIT_DELAY_MS = 10000L
    private const val HOME_READ_FRESH_MS = 60000L
    private const val LINK_WAIT_MS = 20000L
    /**
     * 2 minutes.
     */
    private const val POLL_MS = 120000L
    /**
     * 90 days.
     */
    private const val PRUNE_MS = 7776000000L
    /**
     * 12 hours.
     */
    private const val PULL_EVERY_MS = 43200000L
    private const val RELISTEN_SETTLE_MS = 1500L
    const val SHARING_APP = 33
    private const val TAG = "ie-cloud"

    private lateinit var app: Context
    /** False when this build has no account service configured. */
    private var available = false
    /** Last time [refreshBound] re-read the home's devices; at most once per 15 s. */
    @Volatile private var boundAskedAt = 0L
    // Set when a Block Store write fails, cleared again by the next successful one.
    @Volatile private var bsBroken = false
    /** True while the app is on screen. */
    @Volatile internal var foreground = false
    /** When the server home doc was last read. */
    @Volatile internal var homeReadAt = 0L
    /** Diagnostic: a short reason the cloud read/write isn't working, or null when healthy. */
    @Volatile internal var lastError: String? = null
    internal var listening = false
    @Volatile var onSwitched: (() -> Unit)? = null
    @Volatile internal var pendingPassword: String? = null
    /** Signature of the home's people as last seen, from [peopleOf]. */
    @Volatile internal var peopleSig: String? = null
    private var poller: Job? = null
    // remember what WE just pushed so the document echo isn't re-adopted
    @Volatile internal var sent: Sent? = null

    @Volatile var testing: Boolean = false
        private set

    internal var timer: Job? = null
    @Volatile private var uploading = false
    /** What the confirm-email screen shows under the code field; null when there is nothing to say. */
    @Volatile internal var verifyNote: String? = null
    internal var waitingDoc: HomeDoc? = null

    /** The cloud this phone's state belongs to now. */
    private val CLOUD_MARK = "aws-prod"

    internal val _state = MutableStateFlow<State>(State.Unavailable)
    val state: StateFlow<State> = _state

    private val _welcome = MutableStateFlow(false)
    val welcome: StateFlow<Boolean> = _welcome

    // Any failure in a cloud task is logged and surfaced as the last error.
    private val handler = CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "cloud task failed", e)
        lastError = e.message
        publish()
    }
    /**
     * SupervisorJob keeps one failed call from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + handler)
    /** Serialises the work that runs after a sign-in. */
    internal val lock = Mutex()
    internal var cfg = Cfg()

    private val _moved = MutableStateFlow(false)
    val moved: StateFlow<Boolean> = _moved

    /** Why the user lost their home, shown once; [noticeSeen] clears it. */
    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /** Values per installation id, checked against 33 in [oldPhones]. */
    @Volatile private var apps: Map<String, Long> = emptyMap()

    private val _homes = MutableStateFlow<List<HomeEntry>>(emptyList())
    // The signed-in user's homes and the server's cap on them: what the picker shows.
    val homes: StateFlow<List<HomeEntry>> = _homes
    var maxHomes = 20
        private set

    private val SLOT_FILES = listOf("cloud.json", "home.json", "state_cache.json")
    /** The listed devices the cloud links may reach. */
    @Volatile var cloudDevs: Set<String> = emptySet()
        private set
    /** The devices this home lists in the cloud. */
    @Volatile var listedDevs: Set<String> = emptySet()
        private set
    // Guards against overlapping restore passes.
    private val restoring = AtomicBoolean(false)

    /**
     * Loads the config, starts the sign-in and the background tasks. Runs once per process.
     */
    fun init(ctx: Context) {
        // Later calls return here, so their context is ignored.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        // A missing or unreadable file, or one without "install", leaves the default Cfg in place;
        // the failure is dropped.
        loadCfg()
        if (!cfgFile.exists()) saveCfg()   // first run: write the defaults
        _moved.value = cfg.moved
        Auth.init(app)
        available = "https://api.cloud.example".isNotEmpty()
        testing = false
        // A config not marked with this cloud goes through the move step.
        if (cfg.cloud != CLOUD_MARK) movedToAws()
        // A user already signed in has seen the welcome.
        if (verifiedUser() != null && !cfg.welcomed) { cfg.welcomed = true; saveCfg() }
        _welcome.value = available && !cfg.welcomed
        // While a restore is applying cloud data, store changes schedule no sync.
        HomeStore.onChanged = { if (!restoring.get()) homeChangedListener(it) }
        LiveLink.onNotice = noticeListener
        // The restore runs first; the sign-in left open is resumed after it.
        scope.launch {
            restoreThenResume()
        }
        publish()
        scope.launch { watchLinkConnected() }
    }

    fun dismissWelcome() {
        cfg.welcomed = true; saveCfg()
        _welcome.value = false
    }

    // ── Persistent local state ───
    private val cfgFile get() = File(app.filesDir, "cloud.json")
    /**
     * The JSON of an empty home; isPristine compares canonical forms, so key order does not
     * matter.
     */
    private val pristine get() = HomeStore.toJson(HomeStore.Data())

    private fun loadCfg(): Result<Unit> = runCatching {
        val o = JSONObject(cfgFile.readText())
        // Empty strings come back as null, mirroring how saveCfg writes nulls.
        fun s(k: String) = o.optString(k).takeIf { it.isNotEmpty() }
        cfg = Cfg(o.getString("install"), s("uid"), s("email"), s("owner"), s("homeId"), s("key"),
            o.optLong("rev"), s("base"), s("hash"), s("coreHash"), s("bsHash"),
            o.optLong("lastSync"), o.optLong("lastPull"), o.optString("phones", "{}"),
            o.optBoolean("welcomed"), o.optBoolean("keyUp"),
            o.optBoolean("restorePending"), o.optBoolean("deleting"),
            o.optBoolean("split"), s("member"), s("verifying"), o.optString("cloud"),
            o.optBoolean("moved"))
    }

    /**
     * Every caller writes the same tmp file, so two saves running at once from the IO scope and
     * the UI could interleave their writes.
     */
    @Synchronized
    internal fun saveCfg() {
        val o = JSONObject().apply {
            // Nulls are stored as "" and loadCfg reads "" back as null, so an empty string cannot
            // survive a round trip.
            put("install", cfg.install); put("uid", cfg.uid ?: ""); put("email", cfg.email ?: "")
            put("owner", cfg.owner ?: ""); put("homeId", cfg.homeId ?: ""); put("key", cfg.key ?: "")
            put("rev", cfg.rev); put("base", cfg.base ?: ""); put("hash", cfg.hash ?: "")
            put("coreHash", cfg.coreHash ?: ""); put("bsHash", cfg.bsHash ?: "")
            put("lastSync", cfg.lastSync); put("lastPull", cfg.lastPull)
            put("phones", cfg.phones)
            put("welcomed", cfg.welcomed)
            put("keyUp", cfg.keyUp)
            put("restorePending", cfg.restorePending)
            put("deleting", cfg.deleting)
            put("split", cfg.split)
            put("member", cfg.member ?: ""); put("verifying", cfg.verifying ?: "")
            put("cloud", cfg.cloud)
            put("moved", cfg.moved)
        }
        // Never a half-written file: write the sibling, then swap it in.
        val tmp = File(app.filesDir, "cloud.json.tmp")
        tmp.writeText(o.toString()); tmp.renameTo(cfgFile)
    }

    private fun keyBytes(): ByteArray? = cfg.key?.let(CloudCrypto::unb64)

    /** Creates this home's id and key if either is missing. */
    private fun ensureHomeKey() {
        // An existing id and key are kept; both are replaced if either is missing.
        if (cfg.homeId != null && cfg.key != null) return
        newIdentity()
    }

    /** Mints a fresh home identity and forgets everything tied to the old one. */
    internal fun newIdentity() {
        // rev goes back to 0 and the base and hashes are dropped, so the next sync has nothing to
        // compare against.
        cfg.homeId = CloudCrypto.newId(); cfg.key = CloudCrypto.b64(CloudCrypto.newKey())
        cfg.owner = null; cfg.member = null
        cfg.keyUp = false
        cfg.split = false
        peopleSig = null
        cfg.rev = 0L; cfg.base = null; cfg.hash = null; cfg.coreHash = null; cfg.bsHash = null
        cfg.phones = "{}"
        saveCfg()
        Sharing.reset()
    }

    /** Records that the cloud now holds [canon] at [rev]. */
    private fun remember(rev: Long, canon: String) {
        cfg.rev = rev
        cfg.base = canon
        cfg.hash = CloudCrypto.sha256(canon)
        // The core's hash is derived from the same canon, with the hosts left out.
        cfg.coreHash = CloudCrypto.sha256(HomeMerge.canonical(HomeMerge.withoutHosts(JSONObject(canon))))
        saveCfg()
    }

    private fun cloudOf(d: HomeStore.Data): JSONObject = HomeStore.cloudJson(d, cfg.split)

    private fun currentCanon(): String = HomeMerge.canonical(cloudOf(HomeStore.data.value))

    private fun fromCloud(merged: JSONObject, local: HomeStore.Data): HomeStore.Data =
        HomeStore.withLocal(HomeStore.parse(merged), local, Sharing.secrets())

    private fun isPristine(j: JSONObject): Boolean = HomeMerge.canonical(j) == HomeMerge.canonical(pristine)

    internal fun currentUser(): Auth.User? = if (available) Auth.current() else null

    internal fun verifiedUser() = currentUser()

    internal fun signedIn(): Boolean {
        val u = verifiedUser() ?: return false
        // rev stays 0 until a revision is remembered, so a freshly minted identity is never signed
        // in; a pending deletion also counts as signed out.
        return cfg.homeId != null && cfg.rev > 0 && (cfg.owner == u.sub || cfg.member == u.sub) && !cfg.deleting
    }

    fun deleteNeedsPassword(): Boolean = currentUser()?.let { !it.google } ?: false

    fun inOthersHome(): Boolean = available && cfg.uid != null && cfg.member == cfg.uid

    // ── Helpers ─────────────────────────────────────────────────────────────
    fun usesPassword(): Boolean = currentUser()?.let { !it.google } ?: false
    /**
     * Falls back to the saved email when no one is signed in.
     */
    fun email(): String? = currentUser()?.email ?: cfg.email

    internal fun publish() {
        val prev = _state.value
        // Working and NeedCode are left untouched here, so only the code that set them can end
        // them; anything that must end them has to replace the state before calling this.
        if (prev is State.Working || prev is State.NeedCode) return
        val u = currentUser()
        val verifying = cfg.verifying
        _state.value = when {
            !available -> State.Unavailable
            u == null && verifying != null -> State.VerifyEmail(verifying, verifyNote)
            u != null && signedIn() -> State.SignedIn(
                cfg.email ?: u.email, cfg.lastSync, uploading || timer?.isActive == true, lastError)
            u != null -> State.SignedIn(
                cfg.email ?: u.email, cfg.lastSync, false,
                // An unfinished deletion is reported instead of the last error.
                if (cfg.deleting) "Your account is not fully deleted yet. Tap Delete cloud backup again."
                else lastError ?: "Not connected to your backup yet")
            else -> prev as? State.SignedOut ?: State.SignedOut()
        }
    }

    /** Records [error] and clears a busy state so the screen does not stay stuck on it. */
    internal fun unstick(error: String?) {
        lastError = error
        // Working is swapped for SignedOut first, since publish would otherwise return early and
        // leave the screen busy.
        if (_state.value is State.Working) _state.value = State.SignedOut()
        publish()
    }

    /**
     * Drops the old cloud's state from this phone, keeps only shared devices for a member,
     * and tells the user when the home has to be shared or joined again.
     */
    private fun movedToAws() {
        Log.i("ie-cloud", "moving this phone's cloud state to $CLOUD_MARK " +
            "(was ${cfg.cloud.ifEmpty { "Firebase" }})")
        Auth.forget()
        val homeName = HomeStore.data.value.homeName
        // Only a phone that was already in use on the old cloud counts as moved.
        cfg.moved = cfg.cloud.isEmpty() &&
            (cfg.uid != null || HomeStore.data.value.devices.isNotEmpty())
        _moved.value = cfg.moved
        // dead refers to the same Cfg object as cfg, so the checks below must run before its
        // fields are cleared.
        val dead = cfg
        // member equal to uid marks this phone's user as a member, so only devices with a share
        // are kept.
        if (dead.member != null && dead.member == dead.uid) {
            val mine = HomeStore.data.value.devices.filter { it.share != null }
            HomeStore.replaceAll(HomeStore.Data(devices = mine))
            newIdentity()
            _notice.value = "ie moved to its new cloud. Ask the owner of \"$homeName\" " +
                "to invite you again."
        } else if (dead.split && dead.uid != null && dead.owner == dead.uid) {
            _notice.value = "ie moved to its new cloud. Share \"$homeName\" again with " +
                "the people who were in it."
        }
        cfg.uid = null
        cfg.owner = null
        cfg.member = null
        cfg.split = false
        cfg.keyUp = false
        cfg.rev = 0L
        cfg.base = null
        cfg.hash = null
        cfg.coreHash = null
        cfg.phones = "{}"
        cfg.deleting = false
        cfg.verifying = null
        cfg.welcomed = false
        cfg.cloud = CLOUD_MARK
        saveCfg()
    }

    /** Restores from Block Store while nothing has been synced yet, or a restore is still pending. */
    suspend fun maybeRestore() {
        // Restore runs when one is pending, or when the home is pristine with rev 0 and no Block
        // Store hash.
        val pristine = isPristine(cloudOf(HomeStore.data.value))
        if (!cfg.restorePending
            && (!pristine || cfg.rev != 0L || cfg.bsHash != null)) return
        restoreFromBlockStore()
    }

    /** Finishes a sign-in left open for a verified user, then schedules whatever sync is due. */
    suspend fun resume() {
        val id = verifiedUser()
        if (id == null || cfg.deleting || signedIn()) { finishResume(); return }
        if (_state.value is State.NeedCode || _state.value is State.Working) {
            finishResume(); return
        }
        lock.withLock {
            // Checked again: the wait for the lock may have changed the state.
            if (signedIn() || _state.value is State.NeedCode) return@withLock
            afterSignIn(id.sub)
        }
        finishResume()
    }

    private suspend fun finishResume() {
        // A pending restore blocks uploading until signed in.
        if (!cfg.restorePending || signedIn()) {
            if (CloudCrypto.sha256(currentCanon()) != syncedHash()) {
                schedule(delayFor(cloudOf(HomeStore.data.value)))
            }
        }
        if (signedIn() && !cfg.keyUp) schedule(10_000)
        publish()
    }

    /**
     * When signed in, changes are compared with the last cloud sync, otherwise with the last Block
     * Store save.
     */
    private fun syncedHash() = if (signedIn()) cfg.hash else cfg.bsHash

    /** A change that leaves the home without hosts as last synced waits longer. */
    private fun delayFor(mine: JSONObject) =
        CloudCrypto.sha256(HomeMerge.canonical(HomeMerge.withoutHosts(mine)))
            .takeIf { it == cfg.coreHash }?.let { ADDRESS_DELAY_MS } ?: EDIT_DELAY_MS

    fun homeChanged(d: HomeStore.Data) {
        val mine = cloudOf(d)
        if (CloudCrypto.sha256(HomeMerge.canonical(mine)) == syncedHash()) return
        // delayFor gives 600_000 ms (10 min) when the home without hosts still matches coreHash,
        // otherwise 10_000 ms (10 s).
        schedule(delayFor(mine))
    }

    @Synchronized fun schedule(after: Long) {
        // A running timer is not pushed back by another long wait.
        val current = timer
        if (current != null && current.isActive && after >= ADDRESS_DELAY_MS) return
        // A shorter wait, or a timer that is no longer active, replaces the current timer.
        current?.cancel()
        timer = scope.launch { scheduleJob(after) }
        publish()
    }

    /** Waits, then starts the upload as its own coroutine, so the upload's own rescheduling cannot cancel it. */
    private suspend fun scheduleJob(after: Long) { delay(after); scope.launch { upload() } }

    suspend fun upload() {
        uploading = true
        publish()
        try {
            // NonCancellable lets uploadJob run to its end once the lock is held, even if the
            // calling coroutine is cancelled.
            lock.withLock { withContext(NonCancellable) { uploadLocked() } }
        } finally {
            // Reset in finally, so the flag also clears when uploadJob throws.
            uploading = false
            publish()
        }
        // Counted as lost when signed in with a recorded error, or when not signed in with a
        // broken Block Store or a pending restore. Then neither a retry nor syncDevs runs.
        val lost = if (signedIn()) lastError != null else bsBroken || cfg.restorePending
        if (!lost && CloudCrypto.sha256(currentCanon()) != syncedHash()) schedule(delayFor(cloudOf(HomeStore.data.value)))
        if (!lost) syncDevs()
    }

    /**
     * Push the home to the cloud. On a 409 the server copy is adopted and the
     * push retried, up to three attempts. Signed out, only the Block Store
     * copy is refreshed.
     */
    internal suspend fun pushLocked(force: Boolean) {
        ensureHomeKey()
        val homeKey = keyBytes() ?: return            // no key yet → nothing to save
        val homeId = cfg.homeId ?: return
        if (!signedIn()) {
            val canon = currentCanon()
            // The Block Store copy is rewritten only when its stored hash differs.
            if (CloudCrypto.sha256(canon) != cfg.bsHash) saveToBlockStore(homeKey, homeId, cfg.rev, canon)
            return
        }
        lastError = null
        var attempt = 0
        while (true) {
            // Each 409 adopts the server copy and rebuilds the body, so this caps it at three
            // posts.
            if (attempt >= 3) {
                lastError = "Backup kept colliding with another phone; it will retry"
                return
            }
            val canon = currentCanon()
            val hash = CloudCrypto.sha256(canon)
            // Unchanged since the last cloud write: at most refresh the Block Store copy.
            if (!force && hash == cfg.hash && cfg.keyUp) {
                if (hash != cfg.bsHash) saveToBlockStore(homeKey, homeId, cfg.rev, canon)
                return
            }
            // One past the last known rev, e.g. 7 becomes 8, and is also sent as "w".
            val rev = cfg.rev + 1
            val now = System.currentTimeMillis()
            val phones = runCatching { JSONObject(cfg.phones) }.getOrDefault(JSONObject())
            // Phones not seen for too long are dropped from the home record.
            val pruned = phones.keys().asSequence()
                .filter { now - phones.optLong(it) > PRUNE_MS }
                .toList()
            val body = JSONObject().put("rev", rev)
                .put("blob", CloudCrypto.b64(CloudCrypto.sealHome(homeKey, homeId, rev, canon)))
                .put("k", CloudCrypto.b64(homeKey))
                .put("by", cfg.install)
                .put("phones", JSONObject().put(cfg.install, now))
                .put("apps", JSONObject().put(cfg.install, 57))
                .put("w", rev)
                .put("phonesRemove", JSONArray(pruned))
            if (cfg.split) {
                body.put("v", 4)
                body.put("name", myName())
            }
            val res = try {
                CloudApi.post("/homes/$homeId", body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (gone: Auth.AccountGone) {
                accountGone()
                return
            } catch (e: IOException) {
                // The write may still have landed, so remember this rev and text; the document
                // echo then matches [isOurSent] and isn't adopted as someone else's change.
                sent = Sent(homeId, rev, canon)
                lastError = "Not backed up yet (offline)"
                return
            }
            when (res.code) {
                200 -> {
                    // The local phone list changes only after a 200, so a failed push keeps stale
                    // phones for the next attempt to prune.
                    phones.put(cfg.install, now)
                    for (key in pruned) phones.remove(key)
                    cfg.phones = phones.toString()
                    cfg.keyUp = true
                    remember(rev, canon)
                    cfg.lastSync = now
                    saveCfg()
                    saveToBlockStore(homeKey, homeId, rev, canon)
                    return
                }
                409 -> {
                    // Someone else wrote this home: take their copy and try again.
                    val doc = serverGet(homeId)
                    if (doc == null) {
                        lastError = "Not backed up yet (offline)"
                        return
                    }
                    if (!doc.exists()) {
                        homeGone()
                        return
                    }
                    // The server is still at our base rev, so adopting would change nothing and
                    // the retry would collide again; report the refusal instead.
                    if ((doc.getLong("rev") ?: 0L) == cfg.rev) {
                        lastError = "The cloud refused this backup: ${res.error}"
                        return
                    }
                    adopt(doc)
                    attempt++
                }
                403 -> {
                    // Treated as removal only when both checks agree; otherwise the 403 is shown
                    // as a refusal.
                    if (stillHolds(homeId) && refused(homeId)) {
                        removedFromHome()
                        return
                    }
                    lastError = "The cloud refused this backup: ${res.error}"
                    return
                }
                404 -> {
                    homeGone()
                    return
                }
                else -> {
                    lastError = "The cloud refused this backup: ${res.error}"
                    return
                }
            }
        }
    }

    /** Was our last push the one this document came back as? */
    private fun isOurSent(homeId: String, rev: Long, canon: String): Boolean {
        val s = sent ?: return false
        if (s.homeId != homeId || s.rev != rev || s.canon != canon) return false
        // Cleared on a match, so one push suppresses one echo only.
        sent = null
        return true
    }

    // ─── CLOUD → LOCAL ──────────────────────────────────────────────────────

    /** Read the last known device states of the followed home and feed them to [CloudLink]. */
    internal suspend fun fetchStates() {
        val fanHome = CloudLink.fanHome ?: return
        val res = try {
            CloudApi.get("/homes/$fanHome/states")
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            null
        }
        if (res == null || res.code != 200) {
            Log.i("ie-cloud", "home states not read: ${res?.code}")
            return
        }
        // A reply without "states" feeds nothing to [CloudLink].
        val states = res.body.optJSONObject("states") ?: return
        for (key in states.keys()) {
            CloudLink.onMessage("ie/d/${CloudLink.thingOf(key)}/s", states.optString(key))
        }
        Log.i("ie-cloud", "home states: ${states.length()} device(s)")
    }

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
        // Checked again under the lock, so a home already dropped (by a second notice of the same
        // removal) is not removed twice.
        scope.launch { com.mivovo.ie.core.checkRemoved(homeId) }
    }

    /** Leaves the current home and starts a fresh cloud home, falling back to [afterSignIn]. */
    internal suspend fun removedFromHome(left: Boolean = false) {
        val u = verifiedUser() ?: return
        // Read before dropHome and newIdentity run; a null id becomes an empty set below.
        val owed = cfg.homeId
        Log.i("ie-cloud", "${if (left) "left" else "removed from"} home $owed")
        dropHome(if (left) Gone.LEFT else Gone.REMOVED)
        newIdentity()
        lastError = null; relisten()
        try {
            if (!createCloudHome(u.sub, setOfNotNull(owed))) afterSignIn(u.sub)
        } catch (e: Auth.AccountGone) { accountGone()
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { unstick("Could not reach your backup: ${message(e)}") }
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
            id != cfg.install && now - last.optLong(id) < ACTIVE_MS &&
                (apps[id] ?: 0L) < SHARING_APP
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
    suspend fun switchHome(target: String): String? = lock.withLock {
        switchLocked(target)
    }

    // --- switching between homes ---------------------------------------------------------

    private suspend fun switchLocked(target: String): String? {
        val user = verifiedUser() ?: return "Sign in first."
        val current = cfg.homeId
        // Switching to the home already open counts as success and changes nothing.
        if (target == current) return null
        if (_homes.value.none { it.id == target }) return "That is not one of your homes."
        val slot = File(app.filesDir, "homes/$target")
        // A cloud.json in the home's slot folder marks a home this phone has held before.
        val onPhone = File(slot, "cloud.json").exists()
        // meta and key are set only when the home is not on the phone, which is the only path that
        // reads them.
        var meta: HomeDoc? = null
        var key: ByteArray? = null
        if (!onPhone) {                                   // fetch BEFORE touching anything
            meta = serverGet(target) ?: run {
                if (current != null) serverGet(current)
                return "No internet: try again."
            }
            key = CloudCrypto.keyFromDoc(meta.getString("k"))
            if (key == null) {
                if (current != null) serverGet(current)
                return "That home has no key in the cloud yet: open it once on its owner's phone."
            }
        }
        timer?.cancel()
        // NonCancellable lets the push of the home being left finish even if the caller is
        // cancelled; a failed push does not stop the switch.
        runCatching { withContext(NonCancellable) { pushLocked(force = false) } }
        stopListening()
        withContext(Dispatchers.Main) { stopDevicesForSwitch() }
        if (current != null) {                            // stash the one we leave, whole
            val dir = File(app.filesDir, "homes/$current"); dir.mkdirs()
            for (slotName in SLOT_FILES) {
                val f = File(app.filesDir, slotName).takeIf { it.exists() } ?: continue
                f.copyTo(File(dir, slotName), overwrite = true)
            }
        }
        if (onPhone) {
            // The home is already on this phone: bring its files back as the live files.
            val prev = cfg
            for (slotName in SLOT_FILES) {
                val f = File(slot, slotName)
                val live = File(app.filesDir, slotName)
                // A file absent from the slot is deleted so the home just left cannot leak into
                // this one.
                if (f.exists()) f.copyTo(live, overwrite = true) else live.delete()
            }
            // loadCfg replaces cfg with the stashed copy, whose account fields may be stale.
            loadCfg()
            // Keep the account and phone fields from before the load.
            cfg.install = prev.install
            cfg.uid = prev.uid
            cfg.email = prev.email
            cfg.welcomed = prev.welcomed
            cfg.verifying = prev.verifying
            cfg.deleting = prev.deleting
            cfg.cloud = prev.cloud
            cfg.moved = prev.moved
            saveCfg()
            HomeStore.reload(); Sharing.reset()
            serverGet(target)?.let { noteHome(it) }
        } else {
            // A home this phone has not held yet: start it from the cloud copy.
            File(app.filesDir, "state_cache.json").delete()
            HomeStore.replaceAll(HomeStore.Data())
            newIdentity()
            cfg.homeId = target
            cfg.key = CloudCrypto.b64(key!!)
            cfg.rev = 0; saveCfg()
            joinCloudHome(meta!!, key, user.sub)
        }
        _notice.value = null
        Log.i("ie-cloud", "home $current -> $target (${if (onPhone) "from this phone" else "from the cloud"})")
        if (foreground) relisten()
        withContext(Dispatchers.Main) { onSwitched?.invoke() }
        return null
    }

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
        withContext(Dispatchers.Main) { stopForSwitch() }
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
        val bind = runCatching { createCloudHome(user.sub, another = true) }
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
            unstick(lastError)
            if (foreground) relisten()
            withContext(Dispatchers.Main) { notifyHomeSwitchedAgain() }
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
        withContext(Dispatchers.Main) { notifyHomeSwitched() }
        return null
    }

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
        withContext(Dispatchers.Main) { com.mivovo.ie.core.accountGone() }
        Auth.forget()
        newIdentity()
        cfg.uid = null; cfg.email = null; cfg.deleting = false
        saveCfg()
        waitingDoc = null; lastError = null; sent = null
        _state.value = State.SignedOut(
            error = "This account was deleted or signed out on another phone. " +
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
        if (!force && System.currentTimeMillis() - cfg.lastPull < PULL_EVERY_MS) return false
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

    /** Merges a home doc from the cloud into the local store. Returns true when the
     *  merged state differs from the cloud's copy. */
    internal fun adopt(doc: HomeDoc, fromNotice: Boolean = false): Boolean {
        if (!doc.exists()) return false
        // A doc without a rev is ignored.
        val rev = doc.getLong("rev") ?: return false
        // A notice at or behind our rev only refreshes the phone list.
        if (fromNotice && rev <= cfg.rev) { notePhones(doc); return false }
        notePhones(doc)
        // Same rev: there is nothing to merge, but the phone list that notePhones just set still
        // has to be saved.
        if (rev == cfg.rev) { saveCfg(); return false }

        val key = keyBytes() ?: return false
        // With no key or no blob, nothing is merged. The doc id and rev go into openHome along
        // with the key.
        val opened = CloudCrypto.openHome(key, doc.id, rev, CloudCrypto.unb64(doc.getString("blob") ?: return false))
        val remoteCloud = JSONObject(opened)
        val remote = HomeMerge.canonical(remoteCloud)
        // Our own upload or an older doc is merged against itself; anything else
        // against the last confirmed base, or the pristine doc when there is none.
        val base = if (rev >= cfg.rev && !isOurSent(doc.id, rev, remote)) {
            cfg.base?.let { JSONObject(it) } ?: pristine
        } else {
            remoteCloud
        }

        var merged: String = remote
        // At most five tries. Each one re-reads the store and merges onto it, and replaceIf only
        // swaps when the store still holds the data read for that try.
        for (attempt in 0 until 5) {
            val local = HomeStore.data.value
            val localCloud = cloudOf(local)
            val merge = HomeMerge.merge(base, localCloud, remoteCloud)
            merged = HomeMerge.canonical(merge)
            if (HomeStore.replaceIf(local, fromCloud(merge, local))) break
            // The store changed during the merge: merge again onto the newer data.
        }
        remember(rev, remote)
        // Both strings come from HomeMerge.canonical, so they compare as text. True means the
        // local side added something the cloud copy lacks.
        return merged != remote
    }

    /** Takes owner, member and split state from our home's doc and passes the doc
     *  on to Sharing. */
    @Synchronized
    fun noteHome(doc: HomeDoc) {
        if (!doc.exists() || doc.id != cfg.homeId) return
        val wasSplit = cfg.split; val wasOwner = cfg.owner; val wasMember = cfg.member
        // A missing "v" counts as 1, so only docs at version 4 or above are split.
        cfg.split = (doc.getLong("v") ?: 1L) >= 4L
        // A missing owner keeps the owner already known.
        cfg.owner = doc.getString("owner") ?: cfg.owner
        val members = doc.members()
        // Our uid counts as a member only when it is listed and is not the owner. Otherwise member
        // is null, and it is also null when there is no uid.
        cfg.member = cfg.uid?.takeIf { it != cfg.owner && it in members }
        // Saved only when one of the three fields changed.
        if (cfg.split != wasSplit || cfg.owner != wasOwner || cfg.member != wasMember) saveCfg()
        peopleSig = peopleOf(doc)
        val self = cfg.uid ?: return
        Sharing.onHomeDoc(doc, self)
    }

    /** Owner, members, roles, transfer flag and doc version as one string. */
    internal fun peopleOf(doc: HomeDoc): String =
        listOf(doc.getString("owner"), doc.members().sorted(),
            doc.strings("roles").map { (u, r) -> "$u=$r" }.sorted(),
            doc.has("xfer"), doc.getLong("v")).toString()

    private fun notePhones(doc: HomeDoc) {
        noteHome(doc)
        apps = doc.longs("apps")
        val pm = JSONObject(); doc.longs("phones").forEach { (install, ms) -> pm.put(install, ms) }
        cfg.phones = pm.toString()
    }

    /** Whether another install was seen in this home within the last 30 days.
     *  An unreadable phones map counts as none. */
    internal fun otherPhonesActive(): Boolean {
        val phones = try {
            JSONObject(cfg.phones)
        } catch (_: Throwable) {
            JSONObject()
        }
        val now = System.currentTimeMillis()
        return phones.keys().asSequence().any { install ->
            install != cfg.install && now - phones.optLong(install) < 30L * 86_400_000L
        }
    }

    fun onForeground() {
        // Ignored until the app context is set.
        if (!::app.isInitialized) return
        foreground = true
        scope.launch { relisten() }
        // A pending restore, a pull, the home document and a resume.
        scope.launch { foregroundSync() }
    }

    fun onBackground() {
        foreground = false
        stopListening()
        val pending = timer
        // A sync still waiting on its timer runs now instead.
        if (pending != null && pending.isActive) {
            pending.cancel()
            scope.launch { com.mivovo.ie.core.onBackground() }
        }
    }

    fun currentHomeId(): String? = cfg.homeId

    fun refreshBound() {
        val homeId = cfg.homeId ?: return
        val now = System.currentTimeMillis()
        if (signedIn() && now - boundAskedAt >= BOUND_RECHECK_MS) {
            // The time is stamped before the launch, so further calls within 15 s launch nothing,
            // even if this read fails.
            boundAskedAt = now
            Log.i("ie-cloud",
                "a device says it is in this home but is not listened to: reading the home's devices again")
            scope.launch { com.mivovo.ie.core.refreshBound(homeId) }
        }
    }

    private fun noteDevs(listed: Set<String>, bound: Set<String>?) {
        val sameListed = listed == listedDevs
        listedDevs = listed
        // A null bound keeps the current reachable set, cut down to what is still listed.
        val devs = (bound ?: cloudDevs).filter { it in listed }.toSet()
        val sameDevs = devs == cloudDevs
        if (!sameDevs) {
            cloudDevs = devs
            CloudLink.allowed = devs
        }
        if (!sameListed || !sameDevs) DeviceHub.recheckSoon()
        // The device topics changed, so subscribe again.
        if (!sameDevs) scope.launch { relisten() }
    }

    /** Uploads the ids of our own (not shared) devices when they differ from the
     *  home's list in the cloud. */
    internal suspend fun syncDevs() {
        val homeId = cfg.homeId ?: return
        if (!signedIn() || !Sharing.state.value.canManage) return
        // Shared devices (share != null) are never uploaded.
        val ids = HomeStore.data.value.devices.filter { it.share == null }.map { it.id }.toSet()
        // listedDevs is empty until the first read, so the first call uploads any own device.
        if (ids == listedDevs) return
        // Failures are dropped. listedDevs stays unchanged, so a later call tries again.
        runCatching {
            val res = CloudApi.put("/homes/$homeId/devices", JSONObject().put("devs", JSONArray(ids.sorted())))
            if (res.code == 200) {
                res.body.optJSONArray("devs")?.let { arr ->
                    noteDevs(List(arr.length()) { arr.optString(it) }.toSet(), null)
                }
            } else {
                Log.i("ie-cloud", "device list not kept: ${res.code}")
            }
        }
    }

    internal fun listen() {
        // Listening only happens in the foreground and when signed in.
        if (!foreground || !signedIn()) return
        val homeId = cfg.homeId ?: return
        val uid = cfg.uid ?: return
        listening = true
        LiveLink.start(uid, cfg.install,
            setOf("ie/h/$homeId/n", "ie/u/$uid/n") + CloudLink.topicsFor(cloudDevs))
        scope.launch { syncDevs() }
        // Only one poll loop runs. A repeated listen only renews the subscription.
        if (poller?.isActive == true) return
        poller = scope.launch { cloudListenLoop() }
    }

    private suspend fun relisten() {
        // Stop and start run one after the other on the main thread.
        withContext(Dispatchers.Main) {
            stopListening()
            listen()
        }
    }

    internal fun stopListening() {
        listening = false
        // Cleared so that the next listen starts a fresh loop.
        poller?.cancel()
        poller = null
        LiveLink.stop()
    }

    /** Handles a notice on the home topic or on our user topic. */
    internal fun onNotice(topic: String, n: JSONObject) {
        val homeId = cfg.homeId ?: return
        if (topic == "ie/h/$homeId/n") {
            if (n.has("keys")) Sharing.onKeysNotice(n.optString("keys"))
            // A notice carrying only "keys" needs no re-read of the home.
            if (!n.has("keys") || n.length() != 1) scope.launch { homeNotice(homeId) }
        } else if (topic == "ie/u/${cfg.uid}/n") {
            if (n.has("keys")) {
                // A keys notice on the user topic passes our uid, or an empty string when there is
                // none.
                Sharing.onKeysNotice(cfg.uid ?: "")
            } else if (!n.has("claimed") && !n.has("unshared")) {
                checkRemoved(homeId)
            } else {
                scope.launch { Sharing.refresh() }
            }
            // A role or owner change also re-reads the home, on top of the handling above.
            if (n.has("role") || n.has("owner")) scope.launch { homeNotice(homeId) }
        }
    }

    private const val GOOGLE_WEB_CLIENT_ID =
        "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

    /** Asks Credential Manager for a Google account and returns its ID token. */
    internal suspend fun googleIdToken(activity: Activity): String {
        check(GOOGLE_WEB_CLIENT_ID.isNotEmpty()) { "Google sign-in is not enabled in this build" }
        // false: every Google account on the device is offered, not only ones
        // already authorized for the app.
        val option = GetGoogleIdOption.Builder().setFilterByAuthorizedAccounts(false)
            .setServerClientId(GOOGLE_WEB_CLIENT_ID).build()
        val result = CredentialManager.create(activity)
            .getCredential(activity, GetCredentialRequest.Builder().addCredentialOption(option).build())
        val cred = result.credential
        require(cred is CustomCredential && cred.type
                == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) { "not a Google account" }
        return GoogleIdTokenCredential.createFrom(cred.data).idToken
    }

    fun signIn(activity: Activity) {
        if (!available) return
        val restored = (_state.value as? State.SignedOut)?.restoredOffline == true
        scope.launch { com.mivovo.ie.core.signIn(activity, restored) }
    }

    fun signInEmail(email: String, password: String, done: (String?) -> Unit) {
        authCall(done) { com.mivovo.ie.core.signInEmail(email, password) }
    }

    fun createAccount(email: String, password: String, done: (String?) -> Unit) {
        authCall(done) { com.mivovo.ie.core.createAccount(email, password) }
    }

    /** Asks for a new confirmation code for the account being verified and words the outcome. */
    internal suspend fun sendCode() {
        /**
         * With no account being verified, nothing is sent and the note is left as it was.
         */
        val verifying = cfg.verifying ?: return
        /**
         * Success clears any earlier failure note, so the screen drops the old text.
         */
        verifyNote = try {
            Auth.resendCode(verifying)
            null
        } catch (e: CancellationException) {
            // Kotlin's coroutine CancellationException is this same class on the JVM, so
            // cancelling the scope stops here instead of becoming a message.
            throw e
        } catch (e: Exception) {
            Log.w("ie-cloud", "confirmation code", e)
            // The trailing full stop is trimmed because the sentence adds its own.
            val reason = message(e) ?: e.message ?: ""
            "The code did not go out: " + reason.trimEnd('.') + ". Tap Send the code again."
        }
    }

    fun resendVerification(done: (String?) -> Unit) =
        authCall(done) { sendCode() }

    /**
     * Put the cloud's one-time code into the new account.
     */
    fun confirmEmail(code: String, done: (String?) -> Unit) =
        authCall(done) {
            // With no account being verified, this returns quietly.
            cfg.verifying ?: return@authCall
            com.mivovo.ie.core.confirmEmail(code)
        }

    /** They changed their mind about that email: forget the held sign-in and go back to asking. */
    fun cancelVerify() {
        // The cleared field is saved before the state flips, so a restart does not return to
        // verifying.
        cfg.verifying = null
        saveCfg()
        pendingPassword = null
        verifyNote = null
        _state.value = State.SignedOut()
    }

    fun resetPassword(email: String, done: (String?) -> Unit) =
        authCall(done) { com.mivovo.ie.core.resetPassword(email) }

    fun confirmReset(email: String, code: String, password: String, done: (String?) -> Unit) =
        authCall(done) { com.mivovo.ie.core.confirmReset(email, code, password) }

    /** Runs an account call in the background; [done] gets a failure in words, or null. */
    private fun authCall(done: (String?) -> Unit, quiet: Boolean = false, block: suspend () -> Unit) {
        // Without accounts, done runs at once on the caller's thread.
        if (!available) {
            done("Accounts are not set up in this build of the app.")
            return
        }
        // Runs the call, publishes the state and reports on the main thread.
        scope.launch { com.mivovo.ie.core.authCall(block, quiet, done) }
    }

    /** What to tell the person about a failed account call; null when there is nothing to say. */
    internal fun message(e: Exception): String? = when (e) {
        is GetCredentialCancellationException -> null
        is NoCredentialException ->
            "There is no Google account on this phone. Add one in the phone's Settings \u203a Passwords & accounts, or continue with email."
        is GetCredentialProviderConfigurationException ->
            "Google sign-in needs Google Play services. Update it from the Play Store, or continue with email."
        is GetCredentialException ->
            "Google sign-in did not finish (" + e.type.substringAfterLast('.') + "). Try again."
        is Offline -> "No internet. Connect and try again."
        is IOException -> "No internet. Connect and try again."
        is Auth.AccountGone -> "You were signed out. Sign in again."
        is Auth.Refused -> when (e.type) {
            "LimitExceededException" -> "Too many tries. Wait a few minutes and try again."
            "InvalidPasswordException" -> "Choose a longer password: at least 8 characters."
            "NotAuthorizedException" ->
                if (e.message?.contains("attempts", ignoreCase = true) == true)
                    "Too many tries. Wait a few minutes and try again."
                else
                    "The email or password is wrong."
            "Mismatch" -> e.message
            "UsernameExistsException" ->
                "There is already an account with this email. Sign in instead \u2014 or use Continue with Google if it was made with Google."
            "UserNotFoundException" -> "No account with this email. Check it, or create an account."
            "TooManyFailedAttemptsException" -> "Too many tries. Wait a few minutes and try again."
            "UserNotConfirmedException" -> "Confirm your email first: type the code we sent."
            "ExpiredCodeException" -> "That code has expired. Ask for a new one."
            "TooManyRequestsException" -> "Too many tries. Wait a few minutes and try again."
            "InvalidParameterException" ->
                if (e.message?.contains("email", ignoreCase = true) == true)
                    "That email address does not look right."
                else
                    "Did not finish: " + e.message
            "CodeMismatchException" -> "That code is not right. Check the email and try again."
            "Google" -> "Google sign-in did not finish: " + e.message
            else -> "Did not finish: " + (e.message ?: e.type)
        }
        else -> "Did not finish: " + (e.message ?: e.javaClass.simpleName)
    }

    /** Records the signed-in account, then runs the after-sign-in work under [lock]. */
    internal suspend fun finishSignIn(user: Auth.User) {
        // A different account than the site's owner or member: what the phone has synced no longer counts.
        if (cfg.owner != null && cfg.owner != user.sub && cfg.member != user.sub) {
            cfg.rev = 0L
        }
        cfg.deleting = false
        cfg.verifying = null
        cfg.uid = user.sub
        cfg.email = user.email
        cfg.welcomed = true
        // Saved before the after-sign-in work, so the account stays recorded even if that work
        // throws.
        saveCfg()
        _welcome.value = false
        // Holding the lock keeps two sign-ins from running afterSignIn at the same time.
        lock.withLock {
            afterSignIn(user.sub)
        }
        // Listening starts only while the app is on screen, and on the main thread.
        if (foreground) {
            withContext(Dispatchers.Main) {
                listenAfterSignIn()
            }
        }
    }

    suspend fun afterSignIn(uid: String) {
        _state.value = State.Working("Looking for your home\u2026")

        // The moved flag is cleared and saved before the lookup, so a failure below does not leave
        // it set.
        if (cfg.moved) {
            cfg.moved = false
            saveCfg()
            _moved.value = false
        }

        lastError = null

        // Two passes at most: when creating a home does not succeed, the list of
        // homes is read again.
        try {
            // Kept across both passes, so homes refused in the first pass are still passed to the
            // second attempt to create a home.
            val refused = HashSet<String>()
            var attempt = 0

            while (attempt < 2) {
                val me = CloudApi.get("/me")
                if (!me.ok) throw IOException("the cloud said ${me.code}")

                val ids = me.body.optJSONArray("homes")
                    ?.let { arr -> List(arr.length()) { arr.getString(it) } }
                    ?: emptyList()

                // First pass only: a home on the phone that this account does not
                // list is dropped.
                if (attempt == 0) dropIfForeign(uid, ids)

                var doc: HomeDoc? = null

                // The first home that answers 200 is used, and later ids are not fetched.
                for (id in ids) {
                    val got = CloudApi.get("/homes/$id")
                    when (got.code) {
                        200 -> {
                            doc = HomeDoc(id, got.body)
                            break
                        }

                        // Access to this home was refused: remember it.
                        403 -> refused += id

                        // A missing home is skipped without being counted as refused.
                        404 -> {}
                        else -> throw IOException("the cloud said ${got.code}")
                    }
                }

                if (doc == null) {
                    // No home could be read. If the home on this phone refused us, we
                    // were removed from it. A new home is created, told which homes
                    // refused us.
                    if (cfg.homeId != null && cfg.homeId in refused) {
                        Log.i(TAG, "refused home ${cfg.homeId}")
                        dropHome(Gone.REMOVED)
                        newIdentity()
                    }

                    if (createCloudHome(uid, refused)) return

                    attempt++
                    continue
                }

                // For the home this phone already has, its own key is used;
                // otherwise the key stored in the block store.
                val stored = if (cfg.homeId == doc.id) keyBytes() else blockStoreKey(doc.id)
                val key = stored ?: CloudCrypto.keyFromDoc(doc.getString("k"))

                if (key != null) joinCloudHome(doc, key, uid) else {
                    waitingDoc = doc

                    _state.value = State.NeedCode()
                }

                return
            }

            // Reached only when both passes found no readable home and creating one failed each
            // time.
            unstick("Could not reach your backup: try again")
        } catch (e: Auth.AccountGone) {
            accountGone()
        } catch (e: CancellationException) {
            // Cancellation must reach the caller; without this rethrow the catch below would
            // report it as a failed backup.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "after sign-in", e)

            unstick("Could not reach your backup: ${message(e)}")
        }
    }

    // This part creates and joins the cloud home, drops a home that belongs to another account,
    // takes entered codes, signs out, deletes the account, starts over and builds the device tag.

    /** Takes this phone's home off it when the home belongs to another account. */
    @Throws(IOException::class)
    private suspend fun dropIfForeign(uid: String, homes: List<String>) {
        var side = AccountRules.whoseLocalHome(
            isPristine(cloudOf(HomeStore.data.value)),
            cfg.owner,
            cfg.member,
            uid,
            cfg.homeId,
            homes,
        )
        /**
         * Only the cloud can settle this case; a reply code that cloudSays does not map fails the
         * whole step.
         */
        if (side == AccountRules.LocalHome.ASK_CLOUD) {
            val r = CloudApi.get("/homes/${cfg.homeId}")
            side = AccountRules.cloudSays(r.code)
                ?: throw IOException("the cloud said ${r.code}")
        }
        if (side != AccountRules.LocalHome.FOREIGN) return
        /**
         * Read before the home is wiped, for the notice below.
         */
        val name = HomeStore.data.value.homeName
        Log.i("ie-cloud", "home ${cfg.homeId} is another account's: off this phone, not copied")
        /**
         * The foreign home and its identity leave this phone together, so nothing of it is carried
         * into this account.
         */
        HomeStore.replaceAll(HomeStore.Data())
        newIdentity()
        _notice.value = "\"$name\" belongs to another ie account and stays in it. Sign in " +
            "with that account to see it here again."
    }

    /**
     * Makes this account's home in the cloud from this phone's home. Returns false
     * when the account already has a home.
     */
    internal suspend fun createCloudHome(uid: String, notMine: Set<String> = emptySet(), another: Boolean = false): Boolean {
        _state.value = State.Working("Backing up your home…")
        // an identity left by another account is not reused
        if (cfg.owner != null && cfg.owner != uid) {
            newIdentity()
        }
        ensureHomeKey()
        var attempts = 0
        while (true) {
            // At most two posts: the first identity, plus one fresh identity after a taken id.
            check(attempts < 2) { "could not make the backup" }
            val homeId = cfg.homeId!!
            val k = keyBytes()!!
            val canon = currentCanon()
            val now = System.currentTimeMillis()
            // The rev in the body, in sealHome, in Sent and in remember must all be 1 for the
            // readback to match.
            val body = JSONObject()
                .put("id", homeId).put("v", 1).put("rev", 1)
                .put("blob", CloudCrypto.b64(CloudCrypto.sealHome(k, homeId, 1L, canon)))
                .put("by", cfg.install)
                .put("phones", JSONObject().put(cfg.install, now))
                .put("apps", JSONObject().put(cfg.install, 57))
                .put("k", CloudCrypto.b64(k))
                .put("rec", JSONObject())
            if (another) body.put("another", true)
            // Set before posting so that, when the cloud echoes this rev-1 home back, it is known
            // as this phone's own; cleared only once the post succeeds.
            sent = Sent(homeId, 1L, canon)
            // Any network failure becomes Offline; other errors pass through unchanged.
            val r = try { CloudApi.post("/homes", body) } catch (e: IOException) { throw Offline("making the backup") }
            if (r.ok) {
                sent = null
                cfg.owner = uid
                cfg.keyUp = true
                cfg.phones = JSONObject().put(cfg.install, now).toString()
                remember(1L, canon)
                cfg.lastSync = now
                cfg.lastPull = now
                saveCfg()
                saveToBlockStore(k, homeId, 1L, canon)
                noteHome(HomeDoc(homeId, body))
                break
            }
            // Checked before the retry below, so an account that already has a home returns false
            // instead of posting again under a new identity.
            if (r.code == 409 && r.error.contains("already has a home")) return false
            if (r.code == 409 && attempts == 0) {
                // the id is taken: try once more under a fresh identity
                newIdentity()
                attempts++
            } else throw IOException("the cloud said ${r.code}: ${r.error}")
        }
        lastError = null
        _state.value = State.SignedIn(cfg.email ?: "", cfg.lastSync, false)
        return true
    }

    /**
     * Joins a cloud home under [key]: the cloud copy is merged into this phone's home,
     * then this phone's result is pushed back.
     */
    internal suspend fun joinCloudHome(doc: HomeDoc, key: ByteArray, uid: String) {
        _state.value = State.Working("Restoring your home…")
        val homeId = doc.id
        // A home without rev is opened as rev 0.
        val rev = doc.getLong("rev") ?: 0L
        val blob = CloudCrypto.unb64(doc.getString("blob")!!)
        val merged = CloudCrypto.openHome(key, homeId, rev, blob)
        val cloudJ = JSONObject(merged)
        val ours = cfg.homeId == homeId
        val canon = HomeMerge.canonical(cloudJ)
        // what to merge from: the cloud copy when this phone sent it, else the
        // recorded base of this home, else a blank home
        val basis = if (ours && isOurSent(homeId, rev, canon)) cloudJ
                    else (if (ours) cfg.base?.let { JSONObject(it) } else null) ?: pristine
        // These belong to the previous home when joining a different one.
        if (!ours) { cfg.bsHash = null; cfg.keyUp = false }
        cfg.homeId = homeId
        cfg.key = CloudCrypto.b64(key)
        cfg.owner = doc.getString("owner") ?: uid
        notePhones(doc)
        // replaceIf fails when the home changed since snap was read, so a local edit during the
        // merge makes the merge run again on the newer home, up to five times.
        for (attempt in 0 until 5) {
            val snap = HomeStore.data.value
            val local = cloudOf(snap)
            // A blank local home has nothing to keep, so the cloud copy is taken as is.
            val mergedOut = if (isPristine(local)) cloudJ
                            else HomeMerge.merge(basis, local, cloudJ)
            if (HomeStore.replaceIf(snap, fromCloud(mergedOut, snap))) break
        }
        remember(rev, canon)
        cfg.lastPull = System.currentTimeMillis()
        saveCfg()
        // Forced so the merged result reaches the cloud even when it matches what was pulled.
        pushLocked(true)
        _state.value = State.SignedIn(cfg.email ?: "", cfg.lastSync, false, lastError)
    }

    /** Checks the typed code against the home waiting for one. */
    fun enterCode(typed: String) {
        val doc = waitingDoc ?: return
        // Taps while a code is being checked are ignored.
        if ((_state.value as? State.NeedCode)?.checking == true) return
        _state.value = State.NeedCode(checking = true)
        scope.launch {
            try {
                // Opens the home with the code and joins it under the lock; a wrong code keeps the
                // home waiting for another try.
                enterCodeWith(doc, typed)
            } catch (t: Throwable) {
                Log.w("ie-cloud", "this device was not added: $t")
                _state.value = State.NeedCode("That code didn't work — try again.", false)
            }
        }
    }

    /** Stops sync and signs out; while an e-mail check is pending it only cancels that. */
    fun signOut() {
        if (!available) return
        // Nobody is signed in yet, so only the pending e-mail check is cancelled.
        if (currentUser() == null && cfg.verifying != null) { cancelVerify(); return }
        stopListening()
        timer?.cancel()
        scope.launch {
            // Signs out of Auth, clears the account and publishes the signed-out state.
            this.signOut()
            newIdentity()
        }
    }

    /** Deletes the cloud account and reports through [done]: null on success, else the reason. */
    fun deleteAccount(activity: Activity, password: String?, done: (String?) -> Unit) {
        if (!available) return
        // The work, with its re-sign-in and its report, is Cloud.deleteAccount(password, activity, done) above.
        scope.launch { deleteAccount(password, activity, done) }
    }

    /** Leaves the waiting cloud home and backs up this phone's home instead. */
    fun startOver() {
        val doc = waitingDoc ?: return
        val uid = verifiedUser()?.sub ?: return
        // Cleared before the launch, so a second tap returns at the check above.
        waitingDoc = null
        _state.value = State.Working("Backing up this phone's home…")
        // The old copy goes (when ours), then a fresh home is backed up; a failure keeps the home
        // waiting for its code.
        scope.launch { startOver(doc, uid) }
    }

    private fun deviceTag(): String {
        val id = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        // First 16 characters of the hash; a null ANDROID_ID hashes the prefix alone.
        return CloudCrypto.sha256("ie-device|" + (id ?: "")).take(16)
    }

    private suspend fun saveToBlockStore(key: ByteArray, homeId: String, rev: Long, canon: String): Boolean {
        // While a restore is pending nothing is written, false is returned and bsBroken is left as
        // it was.
        if (cfg.restorePending) return false
        try {
        val c = Blockstore.getClient(app)
        val prev = blockStoreMeta()
        // Another home's copy already sits in Block Store; a still empty home does not replace it.
        if (prev != null && prev.optString("h") != homeId && isPristine(JSONObject(canon))) {
            Log.i("ie-cloud", "Block Store keeps the other home's copy; this one is still empty")
            cfg.bsHash = CloudCrypto.sha256(canon); saveCfg(); return true
        }
        // The stored home stays when this phone awaits a join into another account's home,
        // or when the signed-in account has no homes yet or already lists the stored one.
        val other = prev?.optString("h")?.takeIf { it.isNotEmpty() && it != homeId }
        val awaitsJoin = cfg.owner != null && cfg.uid != null && cfg.owner != cfg.uid
        val ownReclaim = other != null && signedIn() &&
            (_homes.value.isEmpty() || _homes.value.any { it.id == other })
        if (awaitsJoin || ownReclaim) {
            Log.i("ie-cloud", (if (awaitsJoin) "Block Store keeps this account's own home"
                        else "Block Store keeps the first home") + "; $homeId not written there")
            return true
        }
        // If the availability check fails, cloud backup stays off and the data is kept on this
        // device only.
        val e2e = runCatching { c.isEndToEndEncryptionAvailable().await() }.getOrDefault(false)
        var box = CloudCrypto.sealHome(key, homeId, rev, AccountRules.packCopy(canon, cfg.base))
        // Too large for seven chunks: seal again without the base.
        if (box.size > BS_CHUNK_BYTES * BS_MAX_CHUNKS) box = CloudCrypto.sealHome(key, homeId, rev, AccountRules.packCopy(canon, null))
        val small = box.size <= BS_CHUNK_BYTES * BS_MAX_CHUNKS
        // A box above 27300 bytes yields no chunks, yet the meta below is still written with n =
        // 0. A 10000-byte box gives three chunks of 3900, 3900 and 2200 bytes.
        val chunks = if (small) box.toList().chunked(BS_CHUNK_BYTES).map { it.toByteArray() } else emptyList()
        // Alternate between slots "a" and "b".
        val slot = if (prev?.optString("s") == "a") "b" else "a"
        chunks.forEachIndexed { idx, part ->
            c.storeBytes(
                StoreBytesData.Builder().setKey("ie.$slot.$idx").setBytes(part)
                    .setShouldBackupToCloud(e2e).build()
            ).await()
        }
        // Meta is written after all chunks.
        val meta = JSONObject().put("h", homeId).put("k", CloudCrypto.b64(key)).put("r", rev)
            .put("s", slot).put("n", chunks.size).put("x", CloudCrypto.sha256(CloudCrypto.b64(box)))
            .put("i", cfg.install).put("d", deviceTag())
        c.storeBytes(
            StoreBytesData.Builder().setKey(BS_META).setBytes(meta.toString().toByteArray())
                .setShouldBackupToCloud(e2e).build()
        ).await()
        cfg.bsHash = CloudCrypto.sha256(canon); saveCfg()
        bsBroken = false
        Log.i("ie-cloud", "Block Store saved rev $rev, slot $slot, ${if (small) chunks.size else 0} chunks, cloud backup ${if (e2e) "on" else "off"}")
        return true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ie-cloud", "Block Store save", e); bsBroken = true; return false
        }
    }

    // ── Block Store reads ────────────────────────────────────────────────────

    // Block Store restore copy: the home and, if present, its base.
    private class BsCopy(val home: String, val base: String?)

    private suspend fun blockStoreMeta(): JSONObject? {
        val r = RetrieveBytesRequest.Builder().setKeys(listOf(BS_META)).build()
        val m = Blockstore.getClient(app).retrieveBytes(r).await().blockstoreDataMap
        val bytes = m[BS_META]?.bytes ?: return null
        // Malformed JSON counts as no meta rather than a failure.
        return runCatching { JSONObject(bytes.decodeToString()) }.getOrNull()
    }

    private suspend fun blockStoreKey(homeId: String): ByteArray? {
        // The key is returned only for the home the meta was written for.
        val meta = blockStoreMeta()?.takeIf { it.optString("h") == homeId } ?: return null
        return CloudCrypto.unb64(meta.optString("k"))
    }

    private suspend fun blockStoreHome(meta: JSONObject): BsCopy? {
        val n = meta.optInt("n")
        // A missing "n" also reads as 0, so a meta without segments yields no copy.
        if (n == 0) return null
        val slot = meta.optString("s", "a")
        // Segment keys run from 0 to n-1 under the slot, e.g. n=3 and slot "a" give "ie.a.0",
        // "ie.a.1", "ie.a.2".
        val keys = List(n) { "ie.$slot.$it" }
        val r = RetrieveBytesRequest.Builder().setKeys(keys).build()
        val m = Blockstore.getClient(app).retrieveBytes(r).await().blockstoreDataMap
        // Segments must be complete and verified; never adopt a torn backup.
        val buf = java.io.ByteArrayOutputStream()
        for (k in keys) {
            buf.write(m[k]?.bytes ?: return null)
        }
        val whole = buf.toByteArray()
        if (meta.has("x") &&
            CloudCrypto.sha256(CloudCrypto.b64(whole)) != meta.optString("x")) return null
        val packed = runCatching {
            CloudCrypto.openHome(CloudCrypto.unb64(meta.getString("k")), meta.getString("h"),
                meta.optLong("r"), whole)
        }.getOrNull() ?: return null
        val (home, base) = AccountRules.unpackCopy(packed, meta.optLong("r"))
        return BsCopy(home, base)
    }

    // One restore pass at a time.
    private suspend fun restoreFromBlockStore() {
        // A concurrent caller returns at once instead of waiting for the running pass.
        if (!restoring.compareAndSet(false, true)) return
        try { restoreOnce() } finally { restoring.set(false) }
    }

    private suspend fun restoreOnce() {
        val (meta, snap) = try {
            val m = blockStoreMeta()
            m to m?.let { blockStoreHome(it) }
        } catch (c: CancellationException) {
            throw c // never swallow cancellation
        } catch (e: Exception) {
            // A read failure must stay retryable: mark the restore pending
            // so the next start tries again.
            Log.w("ie-cloud", "Block Store unreadable; restore retried on the next start", e)
            if (!cfg.restorePending) {
                cfg.restorePending = true
                saveCfg()
            }
            return
        }
        lock.withLock {
            // Cleared under the lock even when no meta exists, so a read that succeeds ends the
            // retry loop.
            cfg.restorePending = false // attempt consumed
            if (meta == null) {
                // No backup at all: still persist the cleared marker.
                Log.i("ie-cloud", "no Block Store copy to restore")
                saveCfg()
                return@withLock
            }
            // Adopt the link from the meta only while unlinked (no rev, no owner).
            val unlinked = cfg.rev <= 0 && cfg.owner == null
            if (unlinked) {
                cfg.homeId = meta.getString("h")
                cfg.key = meta.getString("k")
                // The install id is reclaimed only when the meta was written
                // by this device tag.
                if (meta.optString("d") == deviceTag()) {
                    val mine = meta.optString("i")
                    if (mine.isNotEmpty()) cfg.install = mine
                }
                // The adopted link starts at rev 0, so this device holds no revision of the new
                // home yet.
                cfg.rev = 0
            }
            if (snap != null) {
                // Merge the copy into the local home; retry if the home
                // changed in the meantime.
                for (attempt in 0 until 5) {
                    val cur = HomeStore.data.value
                    val mine = cloudOf(cur)
                    val merged = when {
                        // Still linked to the same home: a three-way merge needs the stored base,
                        // and without one the local home is kept as is.
                        !unlinked && meta.optString("h") == cfg.homeId ->
                            snap.base?.let {
                                HomeMerge.merge(JSONObject(it), mine, JSONObject(snap.home))
                            } ?: mine
                        // A pristine local home simply takes the copy.
                        isPristine(mine) -> JSONObject(snap.home)
                        // Otherwise merge against the pristine base so local
                        // devices and rooms survive the restore.
                        else -> HomeMerge.merge(pristine, mine,
                            JSONObject(snap.home))
                    }
                    // replaceIf fails if the home changed after cur was read, so the merge is
                    // redone from the fresh value, at most five times.
                    if (HomeStore.replaceIf(cur, fromCloud(merged, cur))) {
                        break
                    }
                }
                if (unlinked) {
                    // Unlinked: the restored copy's base becomes the tracked base.
                    cfg.base = snap.base
                    cfg.hash = null
                }
                // Record the Block Store hash when the home now matches the copy.
                if (CloudCrypto.sha256(currentCanon()) ==
                    CloudCrypto.sha256(snap.home)) {
                    cfg.bsHash = CloudCrypto.sha256(snap.home)
                }
                if (currentUser() == null) {
                    _state.value = if (available) State.SignedOut(true) else State.Unavailable
                }
                Log.i("ie-cloud", "home restored from Block Store (" +
                    "${HomeStore.data.value.devices.size} devices, " +
                    "base ${snap.base != null})")
            }
            saveCfg()
        }
        // Called after the lock is released.
        publish()
    }

    /** Reads the Block Store copy back and describes what it holds, or why it can't be read. */
    suspend fun blockStoreSelfTest(): String {
        // The early returns below sit inside an inline lambda, so they leave the whole function
        // and are never prefixed with "Failed". Any exception thrown in here, including one from
        // parsing, is caught instead.
        val result = runCatching {
            val meta = blockStoreMeta() ?: return "No Block Store copy yet (change something and wait 10 s)"
            val copy = blockStoreHome(meta)
                ?: return "Meta found (rev ${meta.optLong("r")}) but no complete home copy"
            // A malformed home string fails here, either in JSONObject or in HomeStore.parse, and
            // is reported through getOrElse.
            val data = HomeStore.parse(JSONObject(copy.home))
            "OK: rev ${meta.optLong("r")}, slot ${meta.optString("s")}, ${meta.optInt("n")} chunk(s) -> \"" +
                "${data.homeName}\", ${data.devices.size} devices, ${data.rooms.size} rooms, " +
                "${data.scenes.size} scenes, base ${if (copy.base != null) "kept" else "none"}"
        }
        // An exception with no message yields "Failed: null".
        return result.getOrElse { "Failed: ${it.message}" }
    }

    /** Persisted cloud config. */
    internal class Cfg(
        var install: String = CloudCrypto.newId(8),
        var uid: String? = null,
        var email: String? = null,
        var owner: String? = null,
        var homeId: String? = null,
        var key: String? = null,
        var rev: Long = 0L,
        var base: String? = null,
        var hash: String? = null,
        var coreHash: String? = null,
        var bsHash: String? = null,
        var lastSync: Long = 0L,
        var lastPull: Long = 0L,
        var phones: String = "{}",
        var welcomed: Boolean = false,
        var keyUp: Boolean = false,
        var restorePending: Boolean = false,
        var deleting: Boolean = false,
        var split: Boolean = false,
        var member: String? = null,
        var verifying: String? = null,
        var cloud: String = "",
        var moved: Boolean = false,
    )

    /** One of the homes this account belongs to. */
    data class HomeEntry(val id: String, val label: String, val owner: Boolean, val role: String)

    internal class MissingPassword : Exception("password needed")
    /**
     * The message reads as a phrase, so Offline("syncing") becomes "no internet while syncing".
     */
    private class Offline(what: String) : Exception("no internet while $what")

    // ─── State ──────────────────────────────────────────────────────────────────

    // Sign-in and sync status.
    sealed interface State {
        /** Cloud features are not available. */
        data object Unavailable : State
        data class SignedOut(
            val restoredOffline: Boolean = false,
            val error: String? = null,
        ) : State
        data class VerifyEmail(val email: String, val note: String? = null) : State
        /**
         * Defaults give a fresh prompt, with no error shown and no check running.
         */
        data class NeedCode(val error: String? = null, val checking: Boolean = false) : State
        /**
         * The error sits beside the account details, so it can be reported while staying signed
         * in.
         */
        data class SignedIn(
            val email: String,
            val lastSync: Long,
            val pending: Boolean,
            val error: String? = null,
        ) : State
        data class Working(val what: String) : State
    }
}
