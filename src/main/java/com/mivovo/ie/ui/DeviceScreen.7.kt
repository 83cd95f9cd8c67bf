package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Capability

/*
 * The generic panel: one card per capability, drawn with the controls its kind
 * calls for, followed by a card of read-only readings.
 */
@Composable
fun GenericPanel(
    caps: List<Capability>,
    send: (String, String) -> Unit,
    live: ((String, String) -> Unit)? = null,
) {
    // One-tap action buttons up top.
    val actions = caps.filterIsInstance<Capability.Action>()
    // Actions carry no value and send an empty string.
    if (actions.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            actions.forEach { a ->
                SoftButton(a.label, Modifier.width(150.dp)) { send(a.key, "") }
            }
        }
    }
    // i counts every capability, including actions and readings drawn elsewhere, so the indices
    // passed to enter can skip numbers.
    caps.forEachIndexed { i, cap ->
        when (cap) {
            is Capability.Toggle -> GlassCard(Modifier.enter(i)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBubble(Ico.named(cap.icon),
                        if (cap.on) Ie.amber else Ie.dim,
                        if (cap.on) Ie.amber.copy(alpha = 0.18f) else Ie.well,
                        38.dp, 12.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(cap.label, color = Ie.text, style = Ie.head,
                        modifier = Modifier.weight(1f))
                    // checked follows cap.on only, so the switch stays put until an updated list
                    // arrives. The sent value is Boolean.toString, meaning "true" or "false".
                    Switch(
                        checked = cap.on,
                        onCheckedChange = { send(cap.key, it.toString()) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Ie.onAccent, checkedTrackColor = Ie.cyan),
                    )
                }
            }
            is Capability.Level -> GlassCard(Modifier.enter(i)) {
                // The readout is driven by a held local value, synced from the device
                // only when the incoming value changes.
                var held by remember(cap.key) { mutableIntStateOf(cap.value) }
                // Keyed on cap.value, so a new device value overwrites the held one, while a drag
                // that sends nothing back leaves the held value alone. The remember above is keyed
                // on cap.key, so another capability in the same slot starts from its own value.
                LaunchedEffect(cap.value) { held = cap.value }

                Row(verticalAlignment = Alignment.Top) {
                    Text(cap.label, color = Ie.text, style = Ie.head,
                        modifier = Modifier.weight(1f))
                    Text("$held${cap.unit}", color = Ie.dim, style = Ie.head)
                }
                Spacer(Modifier.height(10.dp))
                // The slider is given the device value, not held. The readout follows held, so it
                // can show the dragged value before the device confirms it.
                IeSlider(
                    value = cap.value,
                    min = cap.min,
                    max = cap.max,
                    onChange = {
                        held = it
                        // Live preview only where a live sender is given; the value is
                        // committed once on release.
                        live?.invoke(cap.key, it.toString())
                    },
                    onChangeFinished = {
                        held = it
                        send(cap.key, it.toString())
                    },
                )
            }
            is Capability.Choice -> GlassCard(Modifier.enter(i)) {
                Text(cap.label, color = Ie.text, style = Ie.head)
                Spacer(Modifier.height(10.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both selection and the sent value use the option index, not its label, so
                    // reordering options changes what a tap sends.
                    cap.options.forEachIndexed { idx, opt ->
                        Chip(opt, idx == cap.selected) { send(cap.key, idx.toString()) }
                    }
                }
            }
            is Capability.Colour -> GlassCard(Modifier.enter(i)) {
                Text(cap.label, color = Ie.text, style = Ie.head)
                Spacer(Modifier.height(10.dp))
                // One row: neutral whites then the vivid colours.
                SwatchRow(STRIP_WHITES.map { it.first } + STRIP_COLOURS.map { it.first },
                    cap.rgb) { send(cap.key, it.toString()) }
            }
            else -> {}
        }
    }
    val readings = caps.filterIsInstance<Capability.Reading>()
    if (readings.isNotEmpty()) {
        GlassCard {
            readings.forEach { InfoRow(it.label, it.value) }
        }
    }
    // This shows only for an empty list. A list holding only kinds the when ignores leaves the
    // panel blank.
    if (caps.isEmpty()) Text("This device has nothing to show yet.",
        color = Ie.dim, style = Ie.text15, textAlign = TextAlign.Center)
}
