/*
 * Opens the sign-out confirmation by setting its shared flag to true.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Shows the sign-out confirmation.
internal class ShowConfirmOutAction(private val confirmOut: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmOut.value = true
    }
}
