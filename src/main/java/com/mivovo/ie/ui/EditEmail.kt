/*
 * Stores the typed email unchanged and clears any error, so an old message disappears on edit.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EditEmail(
    private val email: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        email.value = it
        error.value = null
    }
}
