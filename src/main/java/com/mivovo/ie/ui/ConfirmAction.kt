/*
 * Wraps the verify page's confirm step as a no-argument callback that carries the page's four
 * state holders.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class ConfirmAction(
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = verifyPageConfirm(busy, code, error, info)
}
