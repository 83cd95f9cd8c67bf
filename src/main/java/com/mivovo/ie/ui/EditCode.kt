package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EditCode(
    private val code: MutableState<String>,
    private val error: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Keep only digits, at most six of them
        code.value = it.filter { c -> c.isDigit() }.take(6)
        // Example: pasting "12 34-567" stores "123456"; any edit clears the error.
        error.value = null
    }
}
