/*
 * Confirms the email awaiting verification, clears that saved state, then signs in with the
 * password kept by createAccount or asks the user to sign in.
 */
package com.mivovo.ie.core

internal suspend fun confirmEmail(code: String) {
    val email = Cloud.cfg.verifying ?: error("Nothing to confirm")
    Auth.confirm(email, code)
    val password = Cloud.pendingPassword
    Cloud.cfg.verifying = null
    Cloud.saveCfg()
    Cloud.verifyNote = null
    // Without a kept password, the user is left signed out with a note to sign in.
    if (password == null) {
        Cloud._state.value = Cloud.State.SignedOut(error = "Your email is confirmed. Sign in with your password.")
        return
    }
    Cloud.pendingPassword = null
    Cloud.finishSignIn(Auth.signInPassword(email, password))
}
