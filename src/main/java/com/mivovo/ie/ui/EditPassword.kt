/*
 * Stores the typed password unchanged and clears any error, so an old message disappears on edit.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EditPassword(
    private val password: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
        error.value = null
    }
}
