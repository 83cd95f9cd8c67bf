/*
 * Returns the password-reset flow to its start: it turns off resetting, clears error and info, and
 * empties the code so the next reset begins blank.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class CancelReset(
    private val resetting: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val code: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        resetting.value = false
        error.value = null
        info.value = null
        code.value = ""
    }
}
