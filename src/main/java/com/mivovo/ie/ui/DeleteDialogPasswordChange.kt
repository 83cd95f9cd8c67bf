/*
 * Stores each password edit and clears any shown error, so a failed attempt's message disappears
 * once typing resumes.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class DeleteDialogPasswordChange(private val password: MutableState<String>, private val error: MutableState<String?>): (String) -> Unit {
    override fun invoke(it: String) {
        deleteDialogSetPassword(password, it)
        deleteDialogSetError(error, null)
    }
}
