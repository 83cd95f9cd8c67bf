/*
 * Reports the level held in a MutableIntState. The value is read at invoke time, so it reflects
 * the latest setter write.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.SavedDevice

internal class ActionChoicesOneLevelPick(
    private val onPick: (String, String, String) -> Unit,
    private val c: Capability,
    private val state: MutableIntState,
    private val d: SavedDevice,
) : () -> Unit {
    /**
     * c must be a Capability.Level, or the cast throws. Example: level 40 with unit "%" gives
     * "<name> 40%", with no space before the unit.
     */
    override fun invoke() {
        onPick(
            c.key,
            state.intValue.toString(),
            actionChoicesName(d, c) + " " + state.intValue + (c as Capability.Level).unit,
        )
    }
}
