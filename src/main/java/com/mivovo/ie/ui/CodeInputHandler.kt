package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// User typing a code: keep digits only, max 6.
private class CodeInputHandler(
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Pasted text with spaces or dashes keeps only its digits; any edit clears the error.
     */
    override fun invoke(v: String) { code.value = v.filter { it.isDigit() }.take(6); error.value = null }
}
