package com.mivovo.ie.ui

import androidx.compose.foundation.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.SavedDevice

/**
 * The position in this list is the colour-order code sent to the strip, plus one: RGB is 1 and BGR
 * is 6. Reordering or inserting entries changes what every code means.
 */
private val ORDERS = listOf("RGB", "RBG", "GRB", "GBR", "BRG", "BGR")

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun WiringSheet(device: SavedDevice, idx: Int, s: StripState, send: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Strips are numbered from 1 both in the label key and in the "num" field of every command, so
    // index 0 becomes "s1" and num 1.
    val key = "s${idx + 1}"
    // The name is kept locally while typing and stored in HomeStore when the sheet closes.
    var name by remember { mutableStateOf(device.labels[key] ?: "") }
    // Local length, reset whenever the strip reports a new one; the slider sends it on release.
    var len by remember(s.len) { androidx.compose.runtime.mutableIntStateOf(s.len) }
    // This saves the name when the sheet is dismissed by swipe or back. The Done button repeats
    // the same two steps, so keep both paths in sync.
    fun close() {
        HomeStore.setLabel(device.id, key, name)
        onDismiss()
    }
    ModalBottomSheet(onDismissRequest = ::close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Ie.cardHi) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Strip D${idx + 1}", color = Ie.text, style = Ie.title)

            val tfShape = RoundedCornerShape(14.dp)
            val tf = OutlinedTextFieldDefaults.colors(cursorColor = Ie.cyan, focusedBorderColor = Ie.cyan, unfocusedBorderColor = Ie.line)
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true,
                shape = tfShape, colors = tf, textStyle = Ie.text15.copy(color = Ie.text), modifier = Modifier.fillMaxWidth())

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pixels", color = Ie.text, style = Ie.head, modifier = Modifier.weight(1f))
                Text("$len", color = Ie.cyan, style = Ie.title)
            }

            // Step buttons for fine adjustment of the pixel count.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each step clamps to the same 1..600 range as the slider, then sends right away.
                // len is updated before the JSON is built, so the clamped value goes out; for
                // example, 595 plus 10 sends 600.
                listOf(-10, -1, 1, 10).forEach { d ->
                    SoftButton(if (d > 0) "+$d" else "$d", onClick = { len = (len + d).coerceIn(1, 600); send("set_length", """{"num":${idx+1},"value":$len}""") },
                        modifier = Modifier.weight(1f))
                }
            }
            // Dragging only updates the local count. The command goes out once on release, not for
            // every intermediate value.
            IeSlider(value = len, min = 1, max = 600, onValueChange = { len = it },
                onValueChangeFinished = { send("set_length", """{"num":${idx+1},"value":$len}""") })
            Text("Count the ICs, not the LEDs: a WS2811 strip has one IC for every three LEDs.",
                color = Ie.faint, style = Ie.small)

            HorizontalDivider(color = Ie.line)
            Text("Strip type", color = Ie.text, style = Ie.head)
            STRIP_TYPES.forEach { opt ->
                val on = opt.value == s.type
                // Tapping the type that is already selected sends nothing, because a type change
                // restarts the controller.
                Row(Modifier.fillMaxWidth()
                    .pressable { if (!on) send("set_strip_type", """{"num":${idx+1},"type":${opt.value}}""") }
                    .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(20.dp).clip(CircleShape)
                        .border(2.dp, if (on) Ie.cyan else Ie.line, CircleShape), contentAlignment = Alignment.Center) {
                        if (on) Box(Modifier.size(10.dp).clip(CircleShape).background(Ie.pulse))
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(opt.label, color = if (on) Ie.text else Ie.dim, style = Ie.text15)
                        opt.hint?.let { Text(it, color = Ie.faint, style = Ie.small) }
                    }
                }
            }
            Text("Changing the type restarts the controller for a few seconds.",
                color = Ie.faint, style = Ie.small)

            HorizontalDivider(color = Ie.line)
            Text("Colour order", color = Ie.text, style = Ie.head)
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The selected chip is the one whose one-based code matches s.order, the same code
                // that is sent.
                ORDERS.forEachIndexed { i, ord ->
                    Chip(ord, selected = s.order == i + 1, onClick = { send("set_strip_order", """{"num":${idx+1},"order":${i+1}}""") })
                }
            }
            Text("If red shows as green, switch the strip on in red and change this until it looks right.",
                color = Ie.faint, style = Ie.small)

            HorizontalDivider(color = Ie.line)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Start from the far end", color = Ie.text, style = Ie.head)
                    Text("Effects that move run the other way", color = Ie.faint, style = Ie.small)
                }
                // The switch shows s.rev rather than a local copy, so it only moves once the strip
                // reports the new direction. The flag is sent as 1 or 0.
                Switch(checked = s.rev,
                    onCheckedChange = { send("set_strip_rev", """{"num":${idx+1},"rev":${if (it) 1 else 0}}""") },
                    colors = SwitchDefaults.colors(checkedTrackColor = Ie.cyan, checkedThumbColor = Ie.onAccent))
            }

            // This is the same as close(): store the label, then dismiss.
            PulseButton("Done", onClick = { HomeStore.setLabel(device.id, key, name); onDismiss() })
        }
    }
}
