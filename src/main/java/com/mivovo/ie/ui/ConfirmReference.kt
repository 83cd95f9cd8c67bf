package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Submit the entered code.
private class ConfirmReference(
    private val busy: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
) : () -> Unit {
    /**
     * Holds the page's busy, code, error and info states so that submitting the code can be handed
     * on as a plain callback.
     */
    override fun invoke() = verifyPageConfirm(busy, code, error, info)
}
