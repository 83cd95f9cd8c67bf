package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

/** Speed (sp), live-scrubbed on the device while dragging. */
@Composable
fun SpeedRow(live: Live, send: (String, String) -> Unit, device: SavedDevice) =
    TuneRow(
        "Speed", live.num("sp", 25), 1..25, SpeedLabel,
        onLive = SpeedDeviceSend(device),
        onCommit = remember(send) { SpeedSendChange(send) },
    )

/** The speed readout: 25 reads Auto. */
internal val SpeedLabel: (Int) -> String = { SK.auto(it, 25) }

/** Sends each speed value to the device while the slider moves. */
internal class SpeedDeviceSend(private val d: SavedDevice) : (Int) -> Unit {
    override fun invoke(value: Int) { DeviceHub.sendLive(d.id, "sp", value.toString()) }
}

/** Commits the chosen speed under "sp". */
internal class SpeedSendChange(private val send: (String, String) -> Unit) : (Int) -> Unit {
    override fun invoke(value: Int) = send("sp", value.toString())
}
