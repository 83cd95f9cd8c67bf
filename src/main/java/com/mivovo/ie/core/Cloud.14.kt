package com.mivovo.ie.core

import android.app.Activity
import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

// This file shows part 13 of the Cloud object. This part creates and joins the cloud home,
// drops a home that belongs to another account, takes entered codes, signs out, deletes the
// account, starts over and builds the device tag.
// Used here, declared in other parts:
//   val _state: MutableStateFlow<State>
//   val scope: CoroutineScope
//   private val _notice: MutableStateFlow<String?>
//   private fun keyBytes(): ByteArray?
//   private fun ensureHomeKey()
//   fun newIdentity()
//   private fun remember(rev: Long, canon: String)
//   private fun getPristine(): JSONObject
//   private fun cloudOf(d: HomeStore.Data): JSONObject
//   private fun currentCanon(): String
//   private fun fromCloud(merged: JSONObject, local: HomeStore.Data): HomeStore.Data
//   private fun isPristine(j: JSONObject): Boolean
//   fun currentUser(): Auth.User?
//   fun verifiedUser(): Auth.User?
//   suspend fun pushLocked(force: Boolean)
//   private fun isOurSent(homeId: String, rev: Long, canon: String): Boolean
//   private fun notePhones(doc: HomeDoc)
//   fun stopListening()
//   fun cancelVerify()
//   private suspend fun saveToBlockStore(key: ByteArray, homeId: String, rev: Long, canon: String): Boolean
//   fun saveCfg()
//   class Cfg
//   class HomeEntry
//   interface State
object Cloud {

    private lateinit var app: Context
    private var available = false
    @Volatile internal var foreground = false
    @Volatile internal var lastError: String? = null
    @Volatile internal var sent: Sent? = null
    internal var timer: Job? = null
    internal var waitingDoc: HomeDoc? = null
    internal lateinit var cfg: Cfg

    private class Offline(what: String) : Exception("no internet while $what")

    /** What this phone last posted, so reading it back is known as its own. */
    internal class Sent(val homeId: String, val rev: Long, val canon: String)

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
    private suspend fun createCloudHome(uid: String, notMine: Set<String> = emptySet(), another: Boolean = false): Boolean {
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
                    else (if (ours) cfg.base?.let { JSONObject(it) } else null) ?: getPristine()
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
                val k = CloudCrypto.openRecovery(doc, typed)
                joinCloudHome(doc, k, doc.getString("owner") ?: "")
                // Cleared only after a successful join, so a wrong code keeps the home waiting for
                // another try.
                waitingDoc = null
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
        foreground = false
        stopListening()
        timer?.cancel()
        scope.launch {
            Auth.signOut()
            newIdentity()
        }
    }

    /** Deletes the cloud account and reports through [done]: null on success, else the reason. */
    fun deleteAccount(activity: Activity, password: String?, done: (String?) -> Unit) {
        if (!available) return
        scope.launch {
            // Any outcome other than Deleted leaves sync and sign-in as they were.
            val deleted = AccountDeletion.delete(activity, cfg.email, password) is AccountDeletion.Outcome.Deleted
            if (!deleted) { done("couldn't delete the account"); return@launch }
            foreground = false
            stopListening()
            timer?.cancel()
            Auth.signOut()
            newIdentity()
            done(null)
        }
    }

    /** Leaves the waiting cloud home and backs up this phone's home instead. */
    fun startOver() {
        val doc = waitingDoc ?: return
        val uid = verifiedUser()?.sub ?: return
        // Cleared before the launch, so a second tap returns at the check above.
        waitingDoc = null
        _state.value = State.Working("Backing up this phone's home…")
        scope.launch {
            try {
                val ok = createCloudHome(uid, another = true)
                // False means the account already has a home; the tag, rev and phone count
                // describe it, e.g. phones {"a":1,"b":2} counts as 2.
                if (!ok) { val h = doc
                    val phones = JSONObject(h.getString("phones") ?: "{}").keys().asSequence().count()
                    _state.value = State.Broken(
                        "${deviceTag()} · rev ${h.getLong("rev") ?: 0} · ${phones} phones") }
            } catch (t: Throwable) {
                _state.value = State.Broken("taking over didn't work: ${t.message ?: t} — tap to retry")
            }
        }
    }

    private fun deviceTag(): String {
        val id = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
        // First 16 characters of the hash; a null ANDROID_ID hashes the prefix alone.
        return CloudCrypto.sha256("ie-device|" + (id ?: "")).take(16)
    }

}
