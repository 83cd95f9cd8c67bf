package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Shows the password reset confirmation.
internal class ShowConfirmPwAction(private val confirmPw: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only raises the flag; ResetPasswordAction sends the actual request.
        confirmPw.value = true
    }
}
