/*
 * Puts the form into create mode by setting creating to true and clearing the error and info
 * messages left from the previous mode.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class SwitchToCreate(
    private val creating: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        creating.value = true
        error.value = null
        info.value = null
    }
}
