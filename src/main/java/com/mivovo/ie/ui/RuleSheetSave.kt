/*
 * Builds a Rule from the sheet's shared states and passes it to onSave.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Rule

class RuleSheetSave(private val onSave: (Rule) -> Unit, private val rule: Rule?, private val action: MutableState<Pair<String, String>?>, private val days: MutableIntState, private val minute: MutableIntState, private val ev: MutableState<Char?>, private val off: MutableIntState) : Function0<Unit> {
    override fun invoke() {
        val act = action.value
        // With no action chosen, nothing is saved and onSave is not called.
        if (act == null)
        {
           return
        }
        // An existing rule keeps its on value, while a new one gets true. Off becomes 0 whenever
        // ev is null, so ev null with off 15 saves 0.
        onSave(Rule(false, if (rule != null)
           rule.on
        else
           true, act.component1(), act.component2(), days.intValue, minute.intValue, ev = ev.value, off = if (ev.value == null)
           0
        else
           off.intValue
      ))
    }
}
