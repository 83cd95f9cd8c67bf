/*
 * Puts the form back into sign-in mode by setting creating to false and clearing the error and
 * info messages from create mode.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class SwitchToSignIn(
    private val creating: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        creating.value = false
        error.value = null
        info.value = null
    }
}
