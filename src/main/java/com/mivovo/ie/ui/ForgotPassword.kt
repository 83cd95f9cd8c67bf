/*
 * Wraps forgot in a no-argument action that carries the seven shared form states, and defines the
 * cyan text shown as the Forgot password link inside a row.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ForgotPasswordAction(
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val resetting: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val code: MutableState<String>
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed on, so forgot reads and writes the same
     * values the screen shows.
     */
    override fun invoke() {
        forgot(busy, email, error, info, resetting, password, code)
    }
}

/** "Forgot password?" link label. */
internal val ForgotPassword: @Composable RowScope.() -> Unit = {
    Text(
        "Forgot password?",
        color = Ie.cyan
    )
}
