/*
 * Text-change handler that writes each new draft string into its state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class DraftChange(
    private val v: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(it: String) { v.value = it }
}
