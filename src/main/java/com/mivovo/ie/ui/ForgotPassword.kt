package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class ForgotPassword(
    private val busy: MutableState<Boolean>,
    private val email: MutableState<String>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val resetting: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val code: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Passes the states to forgot in its order; error and info share a type, so swapping them
        // still compiles.
        forgot(busy, email, error, info, resetting, password, code)
    }
}
