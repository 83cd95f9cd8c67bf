/*
 * Same effect as RuleSheetOpenPicker: sets the picking flag to true.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

class RuleSheetOpenPickerAgain(private val picking: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        picking.value = true
    }
}
