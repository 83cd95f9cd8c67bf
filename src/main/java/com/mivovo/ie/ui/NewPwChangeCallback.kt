package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Stores the new password and clears the error.
internal class NewPwChangeCallback(
    private val newPw: MutableState<String>,
    private val pwError: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPw.value = it
        // Any edit hides the old error until the next check.
        pwError.value = null
    }
}
