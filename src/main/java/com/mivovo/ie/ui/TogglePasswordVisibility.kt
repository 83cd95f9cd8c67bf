/*
 * Flips the show flag between visible and hidden each time it is invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class TogglePasswordVisibility(private val show: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        show.value = !show.value
    }
}
