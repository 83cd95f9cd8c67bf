package com.mivovo.ie.core

internal suspend fun createAccount(email: String, password: String) {
    if (!Auth.signUp(email, password)) {   // the address still has to be confirmed
        // Stored trimmed and lower-cased, and confirmEmail later signs in with this form.
        Cloud.cfg.verifying = email.trim().lowercase()
        Cloud.cfg.email = Cloud.cfg.verifying
        Cloud.saveCfg()
        // Kept so confirmEmail can sign in once the code is accepted.
        Cloud.pendingPassword = password
        Cloud.verifyNote = null
        return
    }
    Cloud.finishSignIn(Auth.signInPassword(email, password))
}
