package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal fun ConfirmRemoveAction(confirm: MutableState<String?>) {
    // Only marks removal as pending confirmation; nothing is removed here.
    confirm.value = "remove"
}
