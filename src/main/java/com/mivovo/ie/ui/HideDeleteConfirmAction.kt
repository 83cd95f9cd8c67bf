package com.mivovo.ie.ui

// Hides the account deletion confirmation.
internal object HideDeleteConfirmAction : () -> Unit {
    override fun invoke() {
        // Cancel path: no deletion is started here.
        AccountUi.confirmDelete = false
    }
}
