/*
 * Writes each entered code into the shared Compose state with surrounding whitespace removed.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AddDeviceCodeInput(
    private val codeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        codeState.value = it.trim()
    }
}
