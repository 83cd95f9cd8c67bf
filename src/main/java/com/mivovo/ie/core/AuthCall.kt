package com.mivovo.ie.core

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run one account action, then publish the state and report the error (or null) on the main thread. */
internal suspend fun authCall(block: suspend () -> Unit, quiet: Boolean, done: (String?) -> Unit) {
    val err = try {
        block()
        null
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation spreads instead of being reported as a failed
        // action.
        throw e
    } catch (e: Exception) {
        if (!quiet) Log.w("ie-cloud", "account", e)
        // Falls back to a fixed text when no message can be taken from the exception.
        Cloud.message(e) ?: "Cancelled."
    }
    // Publish whatever the outcome, before the caller is told.
    Cloud.publish()
    withContext(Dispatchers.Main) { done(err) }
}
