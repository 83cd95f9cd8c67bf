/*
 * Runs one reconcile pass, logging any failure instead of throwing it to the caller.
 */
package com.mivovo.ie.core

import android.util.Log

suspend fun kickReconcile() {
    runCatching {
        Sharing.reconcile()
    }
        .onFailure {
            Log.w("ie-share", "reconcile", it)
        }
}
