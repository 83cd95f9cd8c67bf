package com.mivovo.ie.core

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

object Cloud {

    // ── State ────────────────────────────────────────────────────────────────

    private lateinit var app: Context
    private var available = false
    internal val _state = MutableStateFlow<State>(State.Unavailable)
    internal val lock = Mutex()
    internal lateinit var cfg: Cfg

    // Guards against overlapping restore passes.
    private val restoring = AtomicBoolean()

    // ── Block Store reads ────────────────────────────────────────────────────

    // Block Store restore copy: the home and, if present, its base.
    private class BsCopy(val home: String, val base: String?)

    private suspend fun blockStoreMeta(): JSONObject? {
        val r = RetrieveBytesRequest.Builder().setKeys(listOf("ie.meta")).build()
        val m = Blockstore.getClient(app).retrieveBytes(r).await().blockstoreDataMap
        val bytes = m["ie.meta"]?.bytes ?: return null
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
                        else -> HomeMerge.merge(getPristine(), mine,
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

}
