package com.mivovo.ie.core

// Ask the auth service to start a password reset for the address.
suspend fun resetPassword(email: String) { Auth.forgotPassword(email) }
