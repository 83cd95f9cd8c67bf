/*
 * Dismisses the password reset confirmation by setting its shared flag to false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Hides the password reset confirmation.
internal class HideConfirmPwAction(private val confirmPw: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmPw.value = false
    }
}
