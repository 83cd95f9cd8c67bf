package com.mivovo.ie.ui

// Shows the account deletion confirmation.
internal object ShowDeleteConfirmAction : () -> Unit {
    override fun invoke() {
        // Same call as CloudDialogShowDeleteAction makes.
        AccountUi.confirmDelete = true
    }
}
