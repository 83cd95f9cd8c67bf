package com.mivovo.ie.core

import com.mivovo.ie.core.Cloud.cfg
import com.mivovo.ie.core.Cloud.finishSignIn
import com.mivovo.ie.core.Cloud.pendingPassword
import com.mivovo.ie.core.Cloud.saveCfg
import com.mivovo.ie.core.Cloud.sendCode

// Email + password sign-in. Any Auth.Refused other than an unconfirmed account is rethrown
// for the caller to message.
suspend fun signInEmail(email: String, password: String) {
    try { finishSignIn(Auth.signInPassword(email, password))
    } catch (e: Auth.Refused) {
        // Account not confirmed yet: remember who's pending and the password for a later
        // sign-in, then send the code.
        if (e.type != "UserNotConfirmedException") throw e
        // The address is stored trimmed and lowercased as both the pending and the saved email,
        // and persisted before the code is sent.
        cfg.verifying = email.trim().lowercase(); cfg.email = cfg.verifying; saveCfg()
        pendingPassword = password
        // If sendCode throws, the pending state set above remains.
        sendCode()
    }
}
