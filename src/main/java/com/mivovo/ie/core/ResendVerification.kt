package com.mivovo.ie.core

import com.mivovo.ie.core.Cloud.cfg
import com.mivovo.ie.core.Cloud.verifyNote

// RE-SEND the verification code for the account pending confirmation.
suspend fun resendVerification() {
    // Throws IllegalStateException when no account is awaiting confirmation.
    val who = cfg.verifying ?: error("Nothing to confirm")
    Auth.resendCode(who); verifyNote = null
}
