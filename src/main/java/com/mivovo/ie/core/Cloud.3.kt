package com.mivovo.ie.core

import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Cloud {

    @Volatile
    private var bsBroken = false

    @Volatile
    var lastError: String? = null

    var timer: Job? = null

    @Volatile
    private var uploading = false

    /** The cloud this phone's state belongs to now. */
    private val CLOUD_MARK: String

    val _state: MutableStateFlow<State>

    val scope: CoroutineScope

    val lock: Mutex

    lateinit var cfg: Cfg

    private val _moved: MutableStateFlow<Boolean>

    private val _notice: MutableStateFlow<String?>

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
            .takeIf { it == cfg.coreHash }?.let { 600_000L } ?: 10_000L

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
        if (current != null && current.isActive && after >= 600_000L) return
        // A shorter wait, or a timer that is no longer active, replaces the current timer.
        current?.cancel()
        timer = scope.launch { scheduleJob(after) }
        publish()
    }

    suspend fun upload() {
        uploading = true
        publish()
        try {
            // NonCancellable lets uploadJob run to its end once the lock is held, even if the
            // calling coroutine is cancelled.
            lock.withLock { withContext(NonCancellable) { uploadJob() } }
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

}
