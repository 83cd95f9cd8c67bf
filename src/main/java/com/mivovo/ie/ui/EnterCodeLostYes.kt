/*
 * Sets the shared lost flag to true to open the lost prompt.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EnterCodeLostYes(private val lost: MutableState<Boolean>): () -> Unit {
    override fun invoke() {
        enterCodeSetLost(lost, true)
    }
}
