/*
 * Clears the lost flag to dismiss that prompt, with no other action.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EnterCodeLostCancel(private val lost: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        enterCodeSetLost(lost, false)
    }
}
