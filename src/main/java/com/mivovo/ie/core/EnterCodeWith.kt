package com.mivovo.ie.core

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.withLock

// Opens a discovered home with the typed code, or says the code is wrong; a matching code joins the home under the cloud lock.
internal suspend fun enterCodeWith(doc: HomeDoc, typed: String) {
    // Joining needs the verified user's sub; without it, drop the waiting home and show signed
    // out.
    val user = Cloud.verifiedUser()?.sub
    if (user == null) {
        Cloud.waitingDoc = null
        Cloud._state.value = Cloud.State.SignedOut(
            error = "You were signed out. Sign in again to restore your home."
        )
        return
    }
    // A missing field, wrong type or wrong code all yield null and read as a wrong code.
    val rec = runCatching {
        val w = doc.map("rec")
        CloudCrypto.unwrapWithCode(
            CloudCrypto.Wrapped(w["s"] as String, (w["i"] as Number).toInt(), w["w"] as String), doc.id, typed
        )
    }.getOrNull()
    if (rec == null) {
        Cloud._state.value = Cloud.State.NeedCode("That code does not open this home. Check it and try again.")
        return
    }
    // Cleared before joining and restored if the join throws.
    Cloud.waitingDoc = null
    try {
        Cloud.lock.withLock { Cloud.joinCloudHome(doc, rec, user) }
    } catch (e: CancellationException) {
        // Cancellation is never reported as a failure; rethrow so the coroutine unwinds.
        throw e
    } catch (e: Exception) {
        // Keep the home waiting so the code can be entered again.
        Cloud.waitingDoc = doc
        Cloud._state.value = Cloud.State.NeedCode(Cloud.message(e))
    }
}
