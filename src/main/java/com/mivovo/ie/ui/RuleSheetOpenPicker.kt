/*
 * Click handler that sets the shared picking flag to true.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

class RuleSheetOpenPicker(private val picking: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        picking.value = true
    }
}
