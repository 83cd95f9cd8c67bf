/*
 * Stores each new text string into v, replacing the previous value.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class TextDialogValueSetter(private val v: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        v.value = it
    }
}
