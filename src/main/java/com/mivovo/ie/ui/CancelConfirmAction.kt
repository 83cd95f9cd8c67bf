/*
 * Cancels the pending confirmation by setting the shared confirm state back to null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class CancelConfirmAction(
    private val confirm: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirm.value = null
    }
}
