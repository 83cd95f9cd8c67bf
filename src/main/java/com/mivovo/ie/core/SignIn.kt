package com.mivovo.ie.core

import android.app.Activity
import android.util.Log

import com.mivovo.ie.core.Cloud.State
import com.mivovo.ie.core.Cloud._state
import com.mivovo.ie.core.Cloud.finishSignIn
import com.mivovo.ie.core.Cloud.googleIdToken
import com.mivovo.ie.core.Cloud.message
import com.mivovo.ie.core.Cloud.publish

import java.util.concurrent.CancellationException

// Google sign-in: get an ID token and exchange it through Auth. On failure, a state still marked
// Working falls back to SignedOut carrying `restored` and the error message.
suspend fun signIn(activity: Activity, restored: Boolean) {
    _state.value = State.Working("Signing in…")
    try {
        val idToken = googleIdToken(activity)
        val auth = Auth.signInGoogle(idToken)
        finishSignIn(auth)
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) {
        Log.w("ie-cloud", "sign-in", e)
        // Only a state still Working is replaced; a state moved on by another step during sign-in
        // is kept.
        if (_state.value is State.Working) _state.value = State.SignedOut(restored, message(e))
        // Publishes on every failure, whether or not the state was replaced.
        publish()
    }
}
