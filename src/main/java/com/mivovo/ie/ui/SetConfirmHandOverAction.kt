/*
 * Callback that sets the shared confirmation state to the "handover" key.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SetConfirmHandOverAction(private val confirm: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        confirm.value = "handover"
    }
}
