package com.mivovo.ie.core

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object Cloud {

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
        withContext(Dispatchers.Main) { io.switchTo(null) }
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
}
