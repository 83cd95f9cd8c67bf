/*
 * Resets the shared confirmation state to null; same effect as ClearConfirmAction.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class DismissConfirmAction(private val confirm: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        confirm.value = null
    }
}
