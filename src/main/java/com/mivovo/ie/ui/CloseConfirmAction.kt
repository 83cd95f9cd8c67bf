/*
 * Dismisses the confirmation on close by resetting the shared confirm state to null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class CloseConfirmAction(
    private val confirm: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = null
    }
}
