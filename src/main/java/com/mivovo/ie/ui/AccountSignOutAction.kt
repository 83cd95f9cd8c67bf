package com.mivovo.ie.ui

import com.mivovo.ie.core.Cloud

// Signs out of the cloud account.
internal object AccountSignOutAction : () -> Unit {
    override fun invoke() {
        // Signs out at once, with no confirmation step like SignOutConfirmAction.
        Cloud.signOut()
    }
}
