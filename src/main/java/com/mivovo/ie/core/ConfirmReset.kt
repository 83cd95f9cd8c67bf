package com.mivovo.ie.core

internal suspend fun confirmReset(email: String, code: String, password: String) {
    // Throws on a rejected code, so no sign-in is tried.
    Auth.confirmNewPassword(email, code, password)
    // Sign in with the new password unless a user is already signed in.
    if (Cloud.currentUser() == null) Cloud.finishSignIn(Auth.signInPassword(email, password))
}
