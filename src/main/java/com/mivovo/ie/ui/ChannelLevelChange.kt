/*
 * Level callback for one channel: updates local level state, then streams the value through
 * DeviceHub.sendLive.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.SavedDevice

internal class ChannelLevelChange(
    private val device: SavedDevice,
    private val level: Capability.Level,
    private val levelState: MutableIntState,
) : (Int) -> Unit {
    /**
     * The value goes out as decimal text, so 40 becomes "40".
     */
    override fun invoke(v: Int) { levelState.intValue = v; DeviceHub.sendLive(device.id, level.key, v.toString()) }
}
