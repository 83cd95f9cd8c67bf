/*
 * Loads this user's shares and drops any failure without logging it.
 */
package com.mivovo.ie.core

suspend fun loadMySharesOnForeground() {
    runCatching {
        Sharing.loadMyShares()
    }
}
