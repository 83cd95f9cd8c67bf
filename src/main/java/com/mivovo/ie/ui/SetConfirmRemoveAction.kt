/*
 * Callback that sets the shared confirmation state to the "remove" key.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SetConfirmRemoveAction(private val confirm: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        confirm.value = "remove"
    }
}
