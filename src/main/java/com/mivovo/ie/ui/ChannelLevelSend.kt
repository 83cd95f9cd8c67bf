/*
 * Same update-then-send order as ChannelLevelChange, but routes through the given send callback
 * under the level's key.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Capability

internal class ChannelLevelSend(
    private val send: (String, String) -> Unit,
    private val level: Capability.Level,
    private val levelState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) { levelState.intValue = v; send(level.key, v.toString()) }
}
