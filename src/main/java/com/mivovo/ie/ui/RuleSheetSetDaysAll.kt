package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

class RuleSheetSetDaysAll(private val days: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        // 127 sets all seven low bits, so every day is selected.
        days.intValue = 127
    }
}
