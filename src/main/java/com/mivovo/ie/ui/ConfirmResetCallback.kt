package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Result of Cloud.confirmReset: on success closes the code entry and shows a note, else shows the error.
internal class ConfirmResetCallback(
    private val pwBusy: MutableState<Boolean>,
    private val pwCode: MutableState<String?>,
    private val note: MutableState<Pair<String, Boolean>?>,
    private val pwError: MutableState<String?>
) : (String?) -> Unit {
    override fun invoke(err: String?) {
        // Cleared on both outcomes so the button leaves its wait label.
        pwBusy.value = false
        if (err == null) {
            pwCode.value = null
            note.value = "Your password is changed." to true
        } else {
            // pwCode stays set, so code entry remains open.
            pwError.value = err
        }
    }
}
