/*
 * Passes the typed code on only when it has non-whitespace text, so empty input or input of only
 * spaces is ignored.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EnterCodeSubmit(private val onDone: (String) -> Unit, private val v: MutableState<String>): () -> Unit {
    override fun invoke() {
        if (enterCodeValue(v).isNotBlank()) onDone(enterCodeValue(v))
    }
}
