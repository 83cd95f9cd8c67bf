/*
 * Input change handler that stores typed text, cut to its first 80 characters.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class JoinScreenTypedInput(
    private val typed: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        typed.value = text.take(80)
    }
}
