/*
 * Text-field change callback that copies each typed value into the shared code state unchanged.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class CodeInputListener(
    private val code: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(
        text: String,
    ) {
        code.value = text
    }
}
