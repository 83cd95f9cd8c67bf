/*
 * Dismisses the sign-out confirmation by setting its shared flag to false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Hides the sign-out confirmation.
internal class HideConfirmOutAction(private val confirmOut: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmOut.value = false
    }
}
