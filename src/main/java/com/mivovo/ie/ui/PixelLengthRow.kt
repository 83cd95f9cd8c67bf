package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

/** Pixel length (pl) in LEDs, live-scrubbed on the device while dragging. */
@Composable
fun PixelLengthRow(live: Live, send: (String, String) -> Unit, device: SavedDevice) =
    TuneRow(
        "Pixel length", live.num("pl", 100), 10..600,
        fmt = { "$it LEDs" },
        onLive = { v -> DeviceHub.sendLive(device.id, "pl", v.toString()) },
        onCommit = remember(send) { { v: Int -> send("pl", v.toString()) } },
    )
