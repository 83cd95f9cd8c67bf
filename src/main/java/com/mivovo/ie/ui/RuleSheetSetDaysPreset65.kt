/*
 * Click handler that replaces the shared days state with Schedule.WEEKEND, discarding any earlier
 * selection.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Schedule

class RuleSheetSetDaysPreset65(private val days: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        days.intValue = Schedule.WEEKEND
    }
}
