package com.mivovo.ie.ui

// Shows the account deletion confirmation from the cloud dialogs.
internal object CloudDialogShowDeleteAction : () -> Unit {
    override fun invoke() {
        // Same call as ShowDeleteConfirmAction makes.
        AccountUi.confirmDelete = true
    }
}
