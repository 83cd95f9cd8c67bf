package com.mivovo.ie.ui

import com.mivovo.ie.core.Cloud

// Signs out from the cloud dialogs.
internal object CloudDialogSignOutAction : () -> Unit {
    override fun invoke() {
        // Same call as AccountSignOutAction, with no confirmation step.
        Cloud.signOut()
    }
}
