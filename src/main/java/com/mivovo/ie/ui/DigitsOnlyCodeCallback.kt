package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Keeps at most 6 digits of the typed code and clears the error.
internal class DigitsOnlyCodeCallback(
    private val code: MutableState<String>,
    private val pwError: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Non-digits dropped, then cut to 6: "12a34-567" becomes "123456".
        code.value = it.filter { ch -> ch.isDigit() }.take(6)
        pwError.value = null
    }
}
