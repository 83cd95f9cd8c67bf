package com.mivovo.ie.core

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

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
    private var available = false
    @Volatile private var boundAskedAt = 0L
    @Volatile private var bsBroken = false
    @Volatile internal var foreground = false
    @Volatile internal var homeReadAt = 0L
    @Volatile internal var lastError: String? = null
    internal var listening = false
    @Volatile private var onSwitched: (() -> Unit)? = null
    @Volatile internal var pendingPassword: String? = null
    @Volatile internal var peopleSig: String? = null
    private var poller: Job? = null
    @Volatile internal var sent: Sent? = null

    @Volatile var testing: Boolean = false
        private set

    internal var timer: Job? = null
    @Volatile private var uploading = false
    @Volatile internal var verifyNote: String? = null
    internal var waitingDoc: HomeDoc? = null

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
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + handler)
    internal val lock = Mutex()
    internal var cfg = Cfg()

    private val _moved = MutableStateFlow(false)
    val moved: StateFlow<Boolean> = _moved

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    @Volatile private var apps: Map<String, Long> = emptyMap()

    private val _homes = MutableStateFlow<List<HomeEntry>>(emptyList())
    val homes: StateFlow<List<HomeEntry>> = _homes

    private var maxHomes = 20

    private val SLOT_FILES = listOf("cloud.json", "home.json", "state_cache.json")
    @Volatile private var cloudDevs: Set<String> = emptySet()
    @Volatile private var listedDevs: Set<String> = emptySet()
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
        HomeStore.setOnChanged { if (!restoring.get()) scheduleSync() }
        LiveLink.setOnNotice { _, text -> _notice.value = text }
        // The restore runs first; binding is only attempted when the restore did not arm.
        scope.launch {
            val armed = restoreFromCloud()
            maintain()
            if (!armed) ensureBoundTo()
            autoPairPending()
        }
        publish()
        scope.launch { results.collect { clearNotice(it.id) } }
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
}
