/*
 * Copies each edit of the code field into the shared value state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class EnterCodeCodeChange(private val v: MutableState<String>): (String) -> Unit {
    override fun invoke(it: String) {
        enterCodeSetValue(v, it)
    }
}
