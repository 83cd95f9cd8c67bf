/*
 * Closes the reset confirmation, then asks Cloud.resetPassword to start a reset for the stored
 * email.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Cloud

// Closes the confirmation and requests a password reset for the email.
internal class ResetPasswordAction(
    private val email: String,
    private val confirmPw: MutableState<Boolean>,
    private val pwCode: MutableState<String?>,
    private val code: MutableState<String>,
    private val newPw: MutableState<String>,
    private val pwError: MutableState<String?>,
    private val note: MutableState<Pair<String, Boolean>?>
) : () -> Unit {
    override fun invoke() {
        confirmPw.value = false
        // The callback gets the form states so it can open the code entry or post an error note.
        Cloud.resetPassword(email, ResetPasswordCallback(email, pwCode, code, newPw, pwError, note))
    }
}
