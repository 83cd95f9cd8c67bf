/*
 * Handles the outcome of a resend request: it clears busy, then either reports success and starts
 * a cooldown of 60 or shows the returned error.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResendResultHandler(
    private val email: String,
    private val busy: MutableState<Boolean>,
    private val info: MutableState<String?>,
    private val wait: MutableIntState,
    private val error: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(err: String?) {
        busy.value = false
        if (err == null) {
            info.value = "Sent again to $email."
            // ResendAction refuses to send while wait is above zero.
            wait.intValue = 60
        } else {
            error.value = err
        }
    }
}
