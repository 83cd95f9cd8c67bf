package com.mivovo.ie.core

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

object Cloud {
    private lateinit var app: Context
    private lateinit var cfg: Cfg
    private val _homes = MutableStateFlow<List<HomeEntry>>(emptyList())

    // Set when a Block Store write fails, cleared again by the next successful one.
    @Volatile private var bsBroken = false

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
        if (box.size > 27300) box = CloudCrypto.sealHome(key, homeId, rev, AccountRules.packCopy(canon, null))
        val small = box.size <= 27300
        // A box above 27300 bytes yields no chunks, yet the meta below is still written with n =
        // 0. A 10000-byte box gives three chunks of 3900, 3900 and 2200 bytes.
        val chunks = if (small) box.toList().chunked(3900).map { it.toByteArray() } else emptyList()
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
            StoreBytesData.Builder().setKey("ie.meta").setBytes(meta.toString().toByteArray())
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
}
