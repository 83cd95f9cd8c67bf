/*
 * Bundles the eight shared form states into a no-argument action that runs submit with them when
 * invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class Submit(
    private val busy: MutableState<Boolean>,
    private val resetting: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val info: MutableState<String?>,
    private val creating: MutableState<Boolean>
) : () -> Unit {
    /**
     * Several arguments share a type, so passing them in the wrong order would still compile but
     * would mix up the form's values.
     */
    override fun invoke() {
        submit(busy, resetting, code, error, email, password, info, creating)
    }
}
