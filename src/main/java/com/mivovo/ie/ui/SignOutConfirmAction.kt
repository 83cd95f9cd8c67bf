package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Cloud

// Closes the sign-out confirmation and signs out.
internal class SignOutConfirmAction(private val confirmOut: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Unlike AccountSignOutAction, this also clears the confirmation flag.
        confirmOut.value = false
        Cloud.signOut()
    }
}
