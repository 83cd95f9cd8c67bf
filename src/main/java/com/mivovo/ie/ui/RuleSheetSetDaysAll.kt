/*
 * Click handler that replaces the shared days state with Schedule.EVERY_DAY.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Schedule

class RuleSheetSetDaysAll(private val days: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        days.intValue = Schedule.EVERY_DAY
    }
}
