package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

// ═════════════════════════════════════════════════════════════════════════════
//  Strips
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun StripsPanel(d: SavedDevice, l: Live, send: (String, String) -> Unit,
                after: @Composable () -> Unit) {
    // Without strip data the panel shows only this hint and returns, so the cards, the wiring list
    // and `after` are all skipped.
    val strips = stripsOf(l) ?: run {
        Text("This dimmer's firmware has no strip controls yet. Update it from Device settings.",
            color = Ie.dim, style = Ie.text15)
        return
    }
    val linked = stripsLinked(l)
    // A device that reports no "power" toggle is treated as powered on.
    val powerOn = (l.caps.find { it.key == "power" } as? Capability.Toggle)?.on ?: true
    // Index of the strip whose wiring sheet is open; null means no sheet is shown.
    var wiring by remember { mutableStateOf<Int?>(null) }

    if (!powerOn)
        Banner("Power is off: the strips wait with the channels. Switch on with the round button above.",
            Tone.Warm, Ico.power)

    GlassCard(Modifier.fillMaxWidth().enter(1)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.link, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 38.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Control together", color = Ie.text, style = Ie.head)
                Text(
                    if (linked) "D2 and D3 show what D1 shows"
                    else "Each strip has its own look", color = Ie.dim, style = Ie.small
                )
            }
            // The handler is remembered per `send`, so the Switch gets the same lambda across
            // recompositions. It sends "link=1" or "link=0".
            Switch(checked = linked, onCheckedChange = remember(send) {
                    { on: Boolean -> send("P", "link=${if (on) 1 else 0}") }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Ie.onAccent, checkedTrackColor = Ie.cyan))
        }
    }

    val clock = rememberClock()
    // Edits to the look slots bypass `send` and go straight to the hub under this device's id.
    val liveSend: (String, String) -> Unit = { k, v -> DeviceHub.sendLive(d.id, k, v) }

    if (!linked) {
        strips.forEachIndexed { i, st ->
            StripCard(i, st, stripName(d, i), "DATA terminal D${i + 1}", powerOn,
                send, liveSend, clock, Modifier.enter(2 + i))
        }
    } else {
        // When linked, only strip 0 is shown and edited. It stands for all three terminals, and
        // `strips` must hold at least one entry.
        StripCard(0, strips[0], "All strips", "D1 · D2 · D3", powerOn,
            send, liveSend, clock, Modifier.enter(2))
    }

    SectionTitle("Wiring")
    GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            strips.forEachIndexed { i, st ->
                if (i > 0) HorizontalDivider(color = Ie.line)
                InfoRow(stripName(d, i),
                    "${st.len} px · ${STRIP_TYPES.find { it.value == st.type }?.label?.substringBefore(" /") ?: ""}",
                    icon = Ico.strip, onClick = remember(i) { { wiring = i } })
            }
        }
    }
    Text("One pixel is one driver IC: on a WS2811 strip that is three LEDs. Up to 600 pixels on each terminal.",
        color = Ie.faint, style = Ie.small)

    after()

    // The sheet is placed last so it composes after the rest of the panel. `i` comes from the
    // tapped wiring row.
    wiring?.let { i ->
        WiringSheet(d, i, strips[i],
            send,
            remember { { wiring = null } })
    }
}

// ═════════════════════════════════════════════════════════════════════════════
//  One strip: the look above, the LEDs below
// ═════════════════════════════════════════════════════════════════════════════

@Composable
private fun StripCard(i: Int, st: StripState, name: String, sub: String, powerOn: Boolean,
                      send: (String, String) -> Unit,
                      liveSend: (String, String) -> Unit,
                      clock: State<Long>, m: Modifier) {
    GlassCard(m.fillMaxWidth().enter(3 + i), accent = Ie.cyan, padding = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.strip, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 40.dp, 13.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(name, color = Ie.text, style = Ie.title,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                Text("$sub · ${st.len} px", color = Ie.dim, style = Ie.small)
            }
            // With power off the switch reads off even when the strip is on, and the null handler
            // disables it.
            Switch(checked = st.on && powerOn,
                onCheckedChange = if (!powerOn) null else remember(send, i) {
                    switchHandler(i, send)
                },
                colors = SwitchDefaults.colors(checkedThumbColor = Ie.onAccent,
                    checkedTrackColor = Ie.cyan))
        }
        // With power off the card ends after the header, so no look controls are offered.
        if (!powerOn) return@GlassCard

        // The label counts one more than the stored effects, e.g. 2 effects gives "Look 3".
        Prop("Look ${st.effects.size + 1}", Ico.palette, last = true) {
            Text(stripModeLabel(st), color = Ie.dim, style = Ie.text13)
        }
        stripSpeedRow(st) { send("P", "${i}:${it}") }

        Column(Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            stripKnobs(st,
                key = { "band-$i-$it" },
                commit = { k, v -> send("P", "${i}:${k}=$v") },
                burst = { _, _ -> },
                commitStops = { send("P", "${i}:stops=${hexStops(it)}") })
        }

        Text("Looks on this strip", color = Ie.text, style = Ie.title,
            modifier = Modifier.padding(top = 2.dp))
        StripSlotList(st, liveSend, clock, i)

        Prop("Strip $i \u00b7 ${st.len} px${if (i == 0) " \u00b7 linked with D2 and D3" else ""}",
            Ico.send, last = true, modifier = Modifier,
            onClick = { stripChooser = StripChooser(i, null) }) {
            Text("Send a look to this strip", color = Ie.cyan,
                style = Ie.text13)
        }
    }
}

@Composable
private fun WiringSheet(
    device: SavedDevice,
    i: Int,
    st: StripState,
    send: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The draft length and type reset whenever a new StripState arrives.
    var len by remember(st) { mutableStateOf(st.len) }
    var type by remember(st) { mutableStateOf(st.type) }
    val name = stripName(device, i)

    BottomSheet(name, onDismiss) {
        Text("The lengths and the driver are written before the firmware builds the strips, " +
                "so a change reboots the dimmer.",
            color = Ie.dim, style = Ie.text13)

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Pixels", color = Ie.text, style = Ie.head)
            // Input is limited to 0..PIX_MAX with no decimals, then truncated to Int.
            NumField(len.toDouble(), 0.0, PIX_MAX.toDouble(), 0) { len = it.toInt() }
            Text("This dimmer draws 5 V up to 600 pixels. Check the current on a long strip: " +
                    "one WS2812 pixel can take 60 mA.",
                color = Ie.faint, style = Ie.small)
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Driver", color = Ie.text, style = Ie.head)
            // A type missing from STRIP_TYPES is shown as "RGB".
            Pick(STRIP_TYPES.find { it.value == type }?.label ?: "RGB",
                { type = it.toInt() }, STRIP_TYPES)
            Text("GRB strips carry red and green the other way around: the only mix-up that " +
                    "looks wrong on every colour.",
                color = Ie.faint, style = Ie.small)
        }

        Row(Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryAction("Cancel", Ico.close, onDismiss, Modifier.weight(1f))
            // Keying on `type` and `len` rebuilds the lambda after each edit. Without these keys
            // it would keep sending the values it first captured.
            PrimaryAction("Apply and reboot", Ico.save, remember(send, type, len) {
                {
                    send("P", "$i:type=$type")
                    send("P", "$i:len=$len")
                    // The empty "E" command is sent last, so both new values go out before it.
                    send("E", "")
                    onDismiss()
                }
            })
        }
    }
}
