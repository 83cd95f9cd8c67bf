/*
 * Draws one LED strip's card, a sheet for its wiring, and colour swatches with readable names.
 * Every change leaves through the caller's send(kind, payload): strip edits use kind "P" with a
 * payload of the strip index, a colon and the setting, such as "2:len=300". The card lets its
 * header row, with the on/off switch, stand even with the power off, and shows the rest only while
 * power is on. The wiring sheet keeps its edits local until Apply, then sends them in a fixed
 * order. colourName and SwatchRow work on packed 0xRRGGBB integers.
 */
package com.mivovo.ie.ui

// The second design of the strip card, its wiring sheet and its colour swatches. The tree
// builds the other design (StripPanel.kt: the s<n><field> keys the hub patches, FxTile /
// EffectTile, ColourChip, StripPreview); this one calls helpers no file holds (Prop,
// stripKnobs, StripSlotList, NumField, Pick, PrimaryAction ...) and is kept out of the build.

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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import kotlin.math.max
import kotlin.math.min

private val ORDERS = listOf("RGB", "RBG", "GRB", "GBR", "BRG", "BGR")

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
            // The switch reads as on only when both the strip and the dimmer power are on. With
            // power off, onCheckedChange is null, so the switch cannot be toggled. The handler is
            // remembered per send and index.
            Switch(checked = st.on && powerOn,
                onCheckedChange = if (!powerOn) null else remember(send, i) {
                    switchHandler(i, send)
                },
                colors = SwitchDefaults.colors(checkedThumbColor = Ie.onAccent,
                    checkedTrackColor = Ie.cyan))
        }
        // With power off the card ends here, after the header row.
        if (!powerOn) return@GlassCard

        // The number shown is one more than the count of the strip's effects.
        Prop("Look ${st.effects.size + 1}", Ico.palette, last = true) {
            Text(stripModeLabel(st), color = Ie.dim, style = Ie.text13)
        }
        // A speed change sends the bare value after the index, as in "1:40", with no key.
        stripSpeedRow(st) { send("P", "${i}:${it}") }

        Column(Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each knob's key is "band-<index>-<name>". Bursts are ignored, so only commits and
            // colour stops reach the strip.
            stripKnobs(st,
                key = { "band-$i-$it" },
                commit = { k, v -> send("P", "${i}:${k}=$v") },
                burst = { _, _ -> },
                commitStops = { send("P", "${i}:stops=${hexStops(it)}") })
        }

        Text("Looks on this strip", color = Ie.text, style = Ie.title,
            modifier = Modifier.padding(top = 2.dp))
        StripSlotList(st, liveSend, clock, i)

        // Strip 0 alone carries the note that it is linked with D2 and D3. A tap opens the chooser
        // for this index, with null as its second argument.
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
    // Both drafts are keyed on st, so a new strip state arriving while the sheet is open drops any
    // unapplied edits.
    var len by remember(st) { mutableStateOf(st.len) }
    var type by remember(st) { mutableStateOf(st.type) }
    val name = stripName(device, i)

    BottomSheet(name, onDismiss) {
        Text("The lengths and the driver are written before the firmware builds the strips, " +
                "so a change reboots the dimmer.",
            color = Ie.dim, style = Ie.text13)

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Pixels", color = Ie.text, style = Ie.head)
            // The field is bounded to 0..PIX_MAX, and its result is truncated to an Int.
            NumField(len.toDouble(), 0.0, PIX_MAX.toDouble(), 0) { len = it.toInt() }
            Text("This dimmer draws 5 V up to 600 pixels. Check the current on a long strip: " +
                    "one WS2812 pixel can take 60 mA.",
                color = Ie.faint, style = Ie.small)
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Driver", color = Ie.text, style = Ie.head)
            // A type that matches no entry in STRIP_TYPES is labelled "RGB".
            Pick(STRIP_TYPES.find { it.value == type }?.label ?: "RGB",
                { type = it.toInt() }, STRIP_TYPES)
            Text("GRB strips carry red and green the other way around: the only mix-up that " +
                    "looks wrong on every colour.",
                color = Ie.faint, style = Ie.small)
        }

        Row(Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryAction("Cancel", Ico.close, onDismiss, Modifier.weight(1f))
            // The action is keyed on type and len, so it sends the current drafts. Type goes
            // before len, then an "E" with an empty payload follows, then the sheet closes.
            PrimaryAction("Apply and reboot", Ico.save, remember(send, type, len) {
                {
                    send("P", "$i:type=$type")
                    send("P", "$i:len=$len")
                    send("E", "")
                    onDismiss()
                }
            })
        }
    }
}


/** Named colour swatches. */
val STRIP_COLOURS = listOf(
    0xFF0000 to "Red", 0x00FF00 to "Green", 0x0000FF to "Blue", 0xFFFF00 to "Yellow",
    0x00FFFF to "Cyan", 0xFF00FF to "Magenta", 0xFF8000 to "Orange", 0x8000FF to "Purple",
    0xFF69B4 to "Pink", 0x8B5A2B to "Brown")

/** White swatches, each with its name. */
val STRIP_WHITES = listOf(
    0x130400 to "Warm night",
    0xFFA03C to "Candlelight",
    0xFFE1BE to "Dim warm",
    0xFFF0DC to "Warm white",
    0xFFFCF5 to "Cream",
    0xFFEBF5 to "Daylight",
    0x8CBEFF to "Cool morning",
    0xCDDCFF to "Blue white")

/** A readable name for a colour: the near-whites by how warm they sit, the rest by hue and shade. */
fun colourName(rgb: Int): String {
    // The 0xRRGGBB value is unpacked into channels from 0 to 255. Any bits above 24 are ignored.
    val r = (rgb shr 16) and 255
    val g = (rgb shr 8) and 255
    val b = rgb and 255
    val mx = max(r, max(g, b))
    // Anything whose brightest channel is under 40 counts as off, whatever its hue. For example,
    // 0x130400 has red 19, so it is "Off".
    if (mx < 40) return "Off"
    val mn = min(r, min(g, b))
    // Saturation is the spread between the brightest and dimmest channel, divided by the
    // brightest.
    val sat = if (mx == 0) 0f else (mx - mn) / mx.toFloat()
    // Low-saturation colours are named as whites by comparing blue with red, with a margin of 12.
    // For example, 0xFFF0DC has saturation 35/255 ≈ 0.14 and blue 220 < 255−12, so it is "Warm
    // white".
    if (sat < 0.18f) return when {
        b > r + 12 -> "Cool white"
        b < r - 12 -> "Warm white"
        else -> "White"
    }
    // Android's RGBToHSV gives hue in degrees, from 0 up to 360.
    val hue = FloatArray(3).also { android.graphics.Color.RGBToHSV(r, g, b, it) }[0]
    val hueName = when {
        // Red takes both ends of the hue circle, below 15 and from 345 up.
        hue < 15 || hue >= 345 -> "Red"
        hue < 45 -> "Orange"
        hue < 70 -> "Yellow"
        hue < 160 -> "Green"
        hue < 200 -> "Cyan"
        hue < 265 -> "Blue"
        hue < 300 -> "Purple"
        else -> "Magenta"
    }
    // Warm or cool uses a wider margin of 20 between red and blue than the white test does.
    val warmCool = when {
        b > r + 20 -> "Cool "
        r > b + 20 -> "Warm "
        else -> ""
    }
    // The shade depends only on the brightest channel: under 90 is Deep, under 160 is Soft, and
    // brighter gets no prefix.
    val shade = when {
        mx < 90 -> "Deep "
        mx < 160 -> "Soft "
        else -> ""
    }
    // For example, 0xFF8000 has hue ≈ 30, so it is Orange. Red 255 exceeds blue 0 by more than 20,
    // so it is Warm. Brightest 255 adds no shade, giving "Warm Orange". 0x4040A0 gives Blue, Cool
    // and Soft, so it reads "Soft Cool Blue".
    return shade + warmCool + hueName
}

@Composable
fun SwatchRow(colours: List<Int>, selected: Int?, onPick: (Int) -> Unit) {
    // SpaceBetween spreads however many swatches are given evenly across the full width.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        // A swatch counts as selected only when selected equals its exact packed value. That
        // swatch gets a 2dp white ring, and the others get a faint 1dp one.
        colours.forEach { c ->
            // Tight edges (no cell padding, a 26dp swatch) so the ten and eight swatches fit in one full-width row.
            Box(Modifier.size(26.dp).clip(CircleShape)
                .background(Color(composeColour(c))).clickable { onPick(c) }
                .border(if (selected == c) 2.dp else 1.dp,
                    if (selected == c) Color.White else Color(0x33_FFFFFF), CircleShape))
        }
    }
}
