/*
 * Passes the trimmed text to onDone unless it is blank.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SubmitTextAction(private val onDone: (String) -> Unit, private val v: MutableState<String>) :
    () -> Unit {
    override fun invoke() {
        // Whitespace-only input such as "  " calls nothing.
        if (v.value.isNotBlank()) {
            onDone(v.value.trim())
        }
    }
}
