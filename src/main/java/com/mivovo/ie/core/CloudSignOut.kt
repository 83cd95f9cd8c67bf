package com.mivovo.ie.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Signs out of the account, clears it from the config and resets the cloud state. */
internal suspend fun CoroutineScope.signOut() {
    // Set before taking the lock, so progress shows while another task holds it.
    Cloud._state.value = Cloud.State.Working("Signing out…")
    Cloud.lock.withLock {
        // Runs to the end even if this coroutine is cancelled.
        withContext(NonCancellable) { signOutPush() }

        runCatching { Auth.signOut() }                                   // a failed sign-out still clears local state
        Cloud.cfg.uid = null; Cloud.cfg.email = null; Cloud.cfg.rev = 0; Cloud.cfg.deleting = false; Cloud.cfg.verifying = null
        Cloud.saveCfg()
        Cloud.waitingDoc = null; Cloud.lastError = null; Cloud.sent = null; Sharing.reset()
        Cloud._state.value = Cloud.State.SignedOut()
    }
    // Called only after the lock is released.
    Cloud.resume()
}
