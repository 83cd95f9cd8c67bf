package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal fun ConfirmResetAction(confirm: MutableState<String?>) {
    // Only marks reset as pending confirmation; nothing is reset here.
    confirm.value = "reset"
}
