package com.mivovo.ie.core

import android.app.Activity
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val DELETE_INTERRUPTED =
    "Your account is not fully deleted yet. Tap Delete cloud backup again."

/**
 * Delete the account itself: your data, your sharing, and the sign-in behind them.
 *
 * A password account has to type its password again; a Google account signs in
 * with Google again.
 */
internal suspend fun Cloud.deleteAccount(password: String?, activity: Activity, done: (String?) -> Unit) {
    var error: String? = null
    var refused = false
    try {
        val who = currentUser() ?: throw IllegalStateException("not signed in")

        if (!who.google && !password.isNullOrEmpty()) {
            refused = true
            Auth.signInPassword(who.email, password)
        } else {
            if (!who.google) throw Cloud.MissingPassword()

            Auth.signInGoogle(googleIdToken(activity), who.sub)
        }

        withContext(Dispatchers.Main) { foreground = false; stopListening() }
        timer?.cancel()

        // Nothing listens to the cloud while the delete is in flight. The deleting
        // flag stays set until the backend has confirmed it, so a failed attempt
        // is reported as unfinished.
        lock.withLock {
            cfg.deleting = true
            saveCfg()

            val part = try {
                CloudApi.delete("/account")
            } catch (_: Auth.AccountGone) {
                // Already gone counts as done.
                null
            }
            if (part != null && !part.ok)
                throw IOException("the cloud said ${part.code}: ${part.error}")

            // These are read before the identity and session are cleared.
            val mine = cfg.owner == who.sub
            val home = cfg.member == who.sub

            // Leave the home before Auth.forget() drops the session.
            if (home) dropHome(Cloud.Gone.LEFT)

            // Start over with a fresh identity if this one belonged to the deleted account.
            if (mine || home) newIdentity()
            Auth.forget()
            cfg.uid = null; cfg.email = null; cfg.deleting = false; saveCfg()
            waitingDoc = null; lastError = null; sent = null; verifyNote = null
            Sharing.reset(); _state.value = Cloud.State.SignedOut()
        }
    } catch (e: CancellationException) {
        // A cancellation is passed on, not reported as a failure.
        throw e
    } catch (e: Exception) {
        Log.w("ie-cloud", "delete account", e)
        // The deleting flag is still set only if the backend never confirmed the delete or the
        // cleanup after it failed, so the next screen shows that the account is only partly
        // deleted.
        if (cfg.deleting) lastError = DELETE_INTERRUPTED
        error = when {
            e is Cloud.MissingPassword -> "Type your password to confirm."
            // A wrong password is reported only when the user signed in with a password.
            refused && (e as? Auth.Refused)?.type == "NotAuthorizedException" -> "That password is not right."
            else -> message(e) ?: "Cancelled."
        }
    }

    // done is called exactly once, on the main thread, with null on success.
    withContext(Dispatchers.Main) { done(error) }
    // Listening resumes only when the delete never started and the user is still signed in. After
    // a half-finished delete, the cloud stays quiet.
    if (error != null && !cfg.deleting && currentUser() != null) onForeground()
    publish()
}

private suspend fun Cloud.notifyHomeSwitched() { onSwitched?.invoke() }
private suspend fun Cloud.notifyHomeSwitchedAgain() { onSwitched?.invoke() }
