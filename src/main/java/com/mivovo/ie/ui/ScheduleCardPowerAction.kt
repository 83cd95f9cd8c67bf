package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceSchedules
import com.mivovo.ie.core.Rule
import com.mivovo.ie.core.SavedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Powers the device on or off [secs] seconds from now on the device's clock.
 *  Replaces any earlier once-off rule and keeps the other rules. */
internal class ScheduleCardPowerAction(
    private val scope: CoroutineScope,
    private val custom: MutableState<Boolean>,
    private val d: SavedDevice,
    private val mine: List<Rule>,
    private val e: MutableState<String?>,
) : (Boolean, Long) -> Unit {
    override fun invoke(on: Boolean, secs: Long) {
        // This leaves custom mode right away, before the save has finished.
        custom.value = false
        scope.launch {
            // With no known state for d.id, the offset counts as zero. For example, offset 120 and
            // secs 600 give nowS() + 720.
            val rs = mine.filter { !it.once } + Rule(true, on = true, key = "power", value = if (on) "1" else "0",
                at = nowS() + (DeviceSchedules.state.value[d.id]?.clockOffset ?: 0L) + secs)
            e.value = DeviceSchedules.save(d.id, rs)
        }
    }
}
