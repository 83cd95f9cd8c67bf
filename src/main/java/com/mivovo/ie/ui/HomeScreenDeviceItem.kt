/*
 * Renders one saved device as a grid card from its live state, flagging an available update and
 * wiring the open, long-press and power actions.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Updates
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyGridItemScope.HomeScreenDeviceItem(
    device: SavedDevice,
    index: Int,
    liveStates: State<Map<String, Live>>,
    onOpen: (String) -> Unit,
    quick: MutableState<String?>,
    scope: CoroutineScope,
) {
    // Devices with no live entry yet get a default Live, so the card still renders.
    val live = liveStates.value[device.id] ?: Live()
    // Any non-null result turns on the card's update flag.
    val update = Updates.available(device, live.fw)
    // A long press records this device id in quick, and power sends run in scope.
    DeviceCard(
        d = device,
        l = live,
        update = update != null,
        modifier = Modifier.enter(index),
        onClick = { onOpen(device.id) },
        onLong = { quick.value = device.id },
        onPower = { t ->
            scope.launch {
                // Sends the opposite of the current power state.
                val v = if (t.on) "0" else "1"
                DeviceHub.send(device.id, "power", v)
            }
        },
    )
}
