/*
 * Click handler that sets the shared choosing flag back to false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

class RuleSheetDismissChooser(private val choosing: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        choosing.value = false
    }
}
