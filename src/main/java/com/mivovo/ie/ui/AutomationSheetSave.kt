package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.AutoAct
import com.mivovo.ie.core.Automation
import com.mivovo.ie.core.Automations

/**
 * Builds one Automation from the sheet state and passes it to onSave. Fields tied to a mode that
 * is not selected are saved as null.
 */
internal class AutomationSheetSave(
    private val start: Automation?,
    private val then: List<AutoAct>,
    private val me: String,
    private val onSave: (Automation) -> Unit,
    private val h24: Boolean,
    private val window: MutableIntState,
    private val mode: MutableIntState,
    private val trigDev: MutableState<String?>,
    private val trigOn: MutableState<Boolean>,
    private val minute: MutableIntState,
    private val days: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Window selection as minute-of-day bounds: 1 = 18:00–06:00, 2 = 06:00–18:00, otherwise none.
        val (s, e) = window.intValue.let { sel ->
            when (sel) {
                0 -> null to null
                // 1080 to 360: the start is later than the end, so this window crosses midnight.
                1 -> 18 * 60 to 6 * 60
                2 -> 6 * 60 to 18 * 60
                else -> null to null
            }
        }
        // The draft has an empty name because whenText reads the draft. Editing keeps start's id
        // and on flag, while a new automation gets a fresh id and starts enabled. days, trigOn
        // and then are saved in every mode.
        val draft = Automation(
            id = start?.id ?: Automations.newId(),
            name = "",
            on = start?.on ?: true,
            trigDev = if (mode.intValue == 0) trigDev.value else null,
            trigOn = trigOn.value,
            atMinute = if (mode.intValue == 1) minute.intValue else null,
            days = days.intValue,
            from = if (mode.intValue != 0) null else s,
            to = if (mode.intValue != 0) null else e,
            then = then,
            homeEvent = when (mode.intValue) { 2 -> "arrive"; 3 -> "leave"; else -> null },
            homeUser = if (mode.intValue >= 2) me else null,
        )
        // The name is the summary up to the first " · ". Without that separator the whole summary
        // is used.
        onSave(draft.copy(name = whenText(draft, h24).substringBefore(" · ")))
    }
}
