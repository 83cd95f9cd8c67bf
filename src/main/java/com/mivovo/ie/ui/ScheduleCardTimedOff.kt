package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.DeviceSchedules
import com.mivovo.ie.core.Rule
import com.mivovo.ie.core.SavedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Replaces any once-off rule with a power-off [m] minutes from now, shifted
 *  by [off] seconds. Keeps the other rules. */
internal class ScheduleCardTimedOff(
    private val scope: CoroutineScope,
    private val d: SavedDevice,
    private val mine: List<Rule>,
    private val off: Long,
    private val m: Int,
    private val e: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Dropping every once-off rule first leaves at most one pending. For example, m = 30
            // and off = 5 fire at nowS() + 1805.
            val rs = mine.filter { !it.once } + Rule(true, on = true, key = "power", value = "0", at = nowS() + off + m*60)
            e.value = DeviceSchedules.save(d.id, rs)
        }
    }
}
