/*
 * Checks the typed reset code and new password, and only when both pass marks the form busy and
 * hands them to Cloud.confirmReset with a callback that shares the same states.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.AccountRules
import com.mivovo.ie.core.Cloud

// Checks the code and new password, then confirms the reset.
internal class ConfirmResetAction(
    private val email: String,
    private val code: MutableState<String>,
    private val newPw: MutableState<String>,
    private val pwError: MutableState<String?>,
    private val pwBusy: MutableState<Boolean>,
    private val pwCode: MutableState<String?>,
    private val note: MutableState<Pair<String, Boolean>?>
) : () -> Unit {
    override fun invoke() {
        // A code shorter than 6 characters fails first, so AccountRules.problem runs only once the
        // code is long enough.
        val err = if (code.value.length < 6) "Type the 6-digit code from the email."
            else AccountRules.problem(email, newPw.value, true)
        if (err != null) {
            pwError.value = err
            return
        }
        pwBusy.value = true
        Cloud.confirmReset(email, code.value, newPw.value, ConfirmResetCallback(pwBusy, pwCode, note, pwError))
    }
}

internal fun ConfirmResetAction(confirm: MutableState<String?>) {
    confirm.value = "reset"
}
