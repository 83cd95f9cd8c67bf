/*
 * Click handler that writes "*" into the shared confirmation state, where UpdatesConfirmDevice
 * writes a single device id instead.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class UpdatesConfirmAll(private val confirmState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        confirmState.value = "*"
    }
}
