/*
 * Click handler that replaces the shared days state with Schedule.WEEKDAYS, discarding any earlier
 * selection.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Schedule

class RuleSheetSetDaysPreset62(private val days: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        days.intValue = Schedule.WEEKDAYS
    }
}
