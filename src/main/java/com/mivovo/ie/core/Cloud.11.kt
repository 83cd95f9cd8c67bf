package com.mivovo.ie.core

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.mivovo.ie.net.CloudLink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

object Cloud {

    internal val _state = MutableStateFlow<State>(State.Unknown)

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal var cfg: Cfg = readCfg()

    private var app: Context? = null
    private var available = false

    @Volatile internal var foreground = false
    internal var listening = false

    /** Signature of the home's people as last seen, from [peopleOf]. */
    @Volatile internal var peopleSig: String? = null

    private var poller: Job? = null
    internal var timer: Job? = null

    @Volatile private var apps: Map<String, Long> = emptyMap()

    /** Last time [refreshBound] re-read the home's devices; at most once per 15 s. */
    @Volatile private var boundAskedAt = 0L

    /** The listed devices the cloud links may reach. */
    @Volatile var cloudDevs: Set<String> = emptySet()
        private set

    /** The devices this home lists in the cloud. */
    @Volatile var listedDevs: Set<String>? = null
        private set

    /** Merges a home doc from the cloud into the local store. Returns true when the
     *  merged state differs from the cloud's copy. */
    internal fun adopt(doc: HomeDoc, fromNotice: Boolean): Boolean {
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
            cfg.base?.let { JSONObject(it) } ?: getPristine()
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
        if (app == null) return
        foreground = true
        scope.launch { relisten() }
    }

    fun onBackground() {
        foreground = false
        stopListening()
        val pending = timer
        // A sync still waiting on its timer runs now instead.
        if (pending != null && pending.isActive) {
            pending.cancel()
            scope.launch { trySync() }
        }
    }

    fun currentHomeId(): String? = cfg.homeId

    fun refreshBound() {
        val homeId = cfg.homeId ?: return
        val now = System.currentTimeMillis()
        if (signedIn() && now - boundAskedAt >= 15_000L) {
            // The time is stamped before the launch, so further calls within 15 s launch nothing,
            // even if this read fails.
            boundAskedAt = now
            Log.i("ie-cloud",
                "a device says it is in this home but is not listened to: reading the home's devices again")
            scope.launch { readDevs(homeId) }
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
            CloudLink.setAllowed(devs)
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
        // listedDevs is null until the first read, so the first call always uploads.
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
        poller = scope.launch { pollLoop() }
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
            if (!n.has("keys") || n.length() != 1) scope.launch { pull(homeId) }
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
            if (n.has("role") || n.has("owner")) scope.launch { pull(homeId) }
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
        scope.launch { signInWork(activity, restored) }
    }

    fun signInEmail(email: String, password: String, done: (String) -> Unit) {
        authCall(done) { CloudApi.signInEmail(email, password) }
    }

    fun createAccount(email: String, password: String, done: (String) -> Unit) {
        authCall(done) { CloudApi.createAccount(email, password) }
    }
}
