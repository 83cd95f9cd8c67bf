package com.mivovo.ie.core

import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Deletes the cloud copy of [doc] if [uid] owns it, then takes a new identity and uploads
 * a fresh home under [uid].
 */
internal suspend fun CoroutineScope.startOver(doc: HomeDoc, uid: String) {
    // Set once the cloud copy is gone (or was not ours); decides how a failure is reported.
    var deleted = false
    try {
        Cloud.lock.withLock {
            if (doc.getString("owner") == uid) {
                val del = CloudApi.delete("/homes/${doc.id}")
                if (!del.ok) throw IOException("the cloud said ${del.code}: ${del.error}")
            }
            // Reached once the owned copy is deleted, or when another uid owns it.
            deleted = true
            Cloud.newIdentity()
            if (!Cloud.createCloudHome(uid)) Cloud.afterSignIn(uid)
        }
    } catch (e: CancellationException) {
        // Cancellation passes through rather than being reported as a failure.
        throw e
    } catch (e: Exception) {
        Log.w("ie-cloud", "start over", e)
        // Once the old copy is gone, only the missing backup is reported; otherwise the doc is
        // kept waiting.
        if (deleted) Cloud.unstick("Not backed up yet: ${Cloud.message(e)}")
        else { Cloud.waitingDoc = doc; Cloud._state.value = Cloud.State.NeedCode(Cloud.message(e)) }
    }
}
