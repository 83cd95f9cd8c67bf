/*
 * Handles the outcome of a reset request: null means success and opens a blank code entry, while
 * any message becomes an error note.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Result of Cloud.resetPassword: on success opens the code entry, else shows the error.
internal class ResetPasswordCallback(
    private val email: String,
    private val pwCode: MutableState<String?>,
    private val code: MutableState<String>,
    private val newPw: MutableState<String>,
    private val pwError: MutableState<String?>,
    private val note: MutableState<Pair<String, Boolean>?>
) : (String?) -> Unit {
    override fun invoke(err: String?) {
        if (err == null) {
            // A non-null email here marks the code entry as open.
            pwCode.value = email
            code.value = ""
            newPw.value = ""
            pwError.value = null
        } else {
            note.value = err to false
        }
    }
}
