package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

/** Speed (sp), live-scrubbed on the device while dragging. */
@Composable
fun SpeedRow(live: Live, send: (String, String) -> Unit, device: SavedDevice) =
    TuneRow(
        "Speed", live.num("sp", 25), 1..25, SpeedLabel,
        sendLive = SpeedDeviceSend(device),
        onChange = remember(send) { SpeedSendChange(send) },
    )
