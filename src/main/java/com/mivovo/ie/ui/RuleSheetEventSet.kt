/*
 * Click handler that sets the shared event state to 's'.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

class RuleSheetEventSet(private val ev: MutableState<Char?>) : Function0<Unit> {
    override fun invoke() {
        ev.value = 's'
    }
}
