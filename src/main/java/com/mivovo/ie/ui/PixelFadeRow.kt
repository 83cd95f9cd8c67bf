package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

/** Per-pixel fade (fd), live-scrubbed on the device while dragging. */
@Composable
fun PixelFadeRow(live: Live, send: (String, String) -> Unit, device: SavedDevice) =
    TuneRow("Pixel fade", live.num("fd", 12), 1..25,
        { SK.auto(it, 25) },
        onLive = { v -> DeviceHub.sendLive(device.id, "fd", v.toString()) },
        onCommit = remember(send) { { v: Int -> send("fd", v.toString()) } })
