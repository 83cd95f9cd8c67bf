/*
 * Refreshes own keys when the notice names this user; managers then refresh everything and kick.
 */
package com.mivovo.ie.core

suspend fun onKeysNotice(who: String) {
    if (who == Sharing.uid) {
        runCatching {
            Sharing.refreshMine()
        }
    }
    if (!Sharing._state.value.canManage) {
        return
    }
    runCatching {
        Sharing.refreshAll()
    }
    // Runs even when refreshAll failed.
    Sharing.kick()
}
