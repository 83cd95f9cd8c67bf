/*
 * Click handler that resets the shared event state to null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

class RuleSheetClearEvent(private val ev: MutableState<Char?>) : Function0<Unit> {
    override fun invoke() {
        ev.value = null
    }
}
