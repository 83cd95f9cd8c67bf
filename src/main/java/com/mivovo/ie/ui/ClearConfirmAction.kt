/*
 * Callback that resets the shared confirmation state to null when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class ClearConfirmAction(private val confirm: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        confirm.value = null
    }
}
