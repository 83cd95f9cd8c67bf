/*
 * Closes the code entry by setting its shared state to null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Closes the code entry.
internal class ClearPwCodeAction(private val pwCode: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        pwCode.value = null
    }
}
