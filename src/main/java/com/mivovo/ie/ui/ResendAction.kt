package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Cloud

// Email a fresh code, unless a cooldown is running or a request is in progress.
private class ResendAction(
    private val wait: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val email: String,
) : () -> Unit {
    override fun invoke() {
        // Cooldown or an in-flight request turns a tap into a no-op.
        if (wait.intValue > 0 || busy.value) return
        // Set before the call, so a second tap during the request is refused.
        busy.value = true
        // Stale messages go, so only this request's outcome shows.
        error.value = null; info.value = null
        Cloud.resendVerification(ResendResultHandler(email, busy, info, wait, error))
    }
}
