package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

@Composable
private fun DimmerPanel(
    device: SavedDevice, live: Live,
    send: (String, String) -> Unit,
    afterLevel: @Composable () -> Unit,
) {
    // If the device carries strips, surface a Channels/Strips switch; the
    // Strips tab shows the strip panel instead of the channels.
    if (stripsOf(live) != null) {
        var tab by rememberSaveable { mutableIntStateOf(0) }
        Segmented(listOf("Channels", "Strips"), tab) { tab = it }
        // Returning skips the channel grid entirely.
        if (tab == 1) { StripsPanel(device, live, send, afterLevel); return }
    }
    val caps = live.caps
    val power = caps.firstOrNull { it.key == "power" } as? Capability.Toggle
    val all = caps.firstOrNull { it.key == "all" } as? Capability.Level
    // Any level whose key starts with "c" counts as a channel.
    val chans = caps.filterIsInstance<Capability.Level>().filter { it.key.startsWith("c") }
    // A device without a power toggle counts as always on.
    val on = power == null || power.on
    // Plain remember, so stored levels are lost when the screen is recreated and restores fall
    // back to 100.
    var lastOn = remember { mutableStateMapOf<String, Int>() }
    var sheet by remember { mutableStateOf<Capability.Level?>(null) }

    all?.let { AllLevelCard(it, send) { k, v -> DeviceHub.sendLive(device.id, k, v) } }
    afterLevel()

    SectionTitle("Channels") {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    chans.chunked(4).forEachIndexed { row, group ->
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
            group.forEachIndexed { col, c ->
                val label = device.labels[c.key] ?: c.label.replace("Channel ", "Ch ")
                BulbTile(
                    label,
                    c.value,
                    on,
                    Modifier.weight(1f).enter(row * 4 + col + 2),
                    onToggle = remember(c, on, send) {
                        {
                            // A lit channel stores its level and sends 0; otherwise the stored
                            // level is sent, or 100 if none. So 40 becomes 0, and the next tap
                            // sends 40. With power off, a tap always restores rather than zeroes.
                            if (c.value > 0 && on) {
                                lastOn[c.key] = c.value
                                send(c.key, "0")
                            } else send(c.key, (lastOn[c.key] ?: 100).toString())
                        }
                    },
                    onOpen = remember(c) { { sheet = c } },
                )
            }
            // Pads a short last row so tiles keep quarter width. Six channels give a second row of
            // two tiles and two spacers.
            repeat(4 - group.size) { Spacer(Modifier.weight(1f)) }
        }
    }

    // Re-find the sheet channel in the live caps so it tracks device
    // feedback (the selected c-level can be a stale copy captured at open).
    sheet?.let { sel ->
        val fresh = chans.firstOrNull { it.key == sel.key } ?: sel
        ChannelSheet(device, fresh, remember { { sheet = null } }, send)
    }
}
