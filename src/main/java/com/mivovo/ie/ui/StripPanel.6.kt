package com.mivovo.ie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min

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
    val r = (rgb shr 16) and 255
    val g = (rgb shr 8) and 255
    val b = rgb and 255
    val mx = max(r, max(g, b))
    // Very dim colours are "Off". For example, 0x130400 peaks at 19.
    if (mx < 40) return "Off"
    val mn = min(r, min(g, b))
    val sat = if (mx == 0) 0f else (mx - mn) / mx.toFloat()
    // Near-greys are named by red against blue. For example, 0xFFF0DC gives a saturation of 35/255
    // ≈ 0.14, and blue is 35 below red, so it is "Warm white".
    if (sat < 0.18f) return when {
        b > r + 12 -> "Cool white"
        b < r - 12 -> "Warm white"
        else -> "White"
    }
    val hue = FloatArray(3).also { android.graphics.Color.RGBToHSV(r, g, b, it) }[0]
    val hueName = when {
        // Red straddles the 0/360 wrap.
        hue < 15 || hue >= 345 -> "Red"
        hue < 45 -> "Orange"
        hue < 70 -> "Yellow"
        hue < 160 -> "Green"
        hue < 200 -> "Cyan"
        hue < 265 -> "Blue"
        hue < 300 -> "Purple"
        else -> "Magenta"
    }
    val warmCool = when {
        b > r + 20 -> "Cool "
        r > b + 20 -> "Warm "
        else -> ""
    }
    val shade = when {
        mx < 90 -> "Deep "
        mx < 160 -> "Soft "
        else -> ""
    }
    // For example, 0x8B5A2B: max 139 gives "Soft ", red beats blue by 96 for "Warm ", and hue ≈
    // 29° gives "Orange", so the name is "Soft Warm Orange".
    return shade + warmCool + hueName
}

@Composable
fun SwatchRow(colours: List<Int>, selected: Int?, onPick: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        colours.forEach { c ->
            // Tight edges (no cell padding, a 26dp swatch) so the ten and eight swatches fit in one full-width row.
            Box(Modifier.size(26.dp).clip(CircleShape)
                .background(Color(composeColour(c))).clickable { onPick(c) }
                .border(if (selected == c) 2.dp else 1.dp,
                    if (selected == c) Color.White else Color(0x33_FFFFFF), CircleShape))
        }
    }
}



@Composable
fun ColourSheet(title: String, initial: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // Live picker state, seeded from the colour being edited.
    val hsv = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(0xFF000000.toInt() or initial, it) } }
    var hue by remember { mutableFloatStateOf(hsv[0]) }            // 0..360, the colour ring
    var sat by remember { mutableFloatStateOf(hsv[1]) }            // 0..1, from white at zero to full at one
    var rgb by remember { mutableIntStateOf(initial) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Ie.cardHi) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(title, style = Ie.title, color = Ie.text)
            // Live preview: the current colour, its name and hex, updating as either slider moves.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(56.dp).clip(CircleShape).background(Color(composeColour(rgb)))
                    .border(1.dp, Color(0x33_FFFFFF), CircleShape))
                Spacer(Modifier.width(14.dp))
                Column { Text(colourName(rgb), style = Ie.head, color = Ie.text)
                    Text("#" + hex6(rgb), style = Ie.small, color = Ie.faint) }
            }
            // The colour ring: the rainbow of hues at full saturation.
            Text("Colour", style = Ie.small, color = Ie.faint)
            // Remembered without keys: the lambda writes through the state delegates, so it still
            // updates this sheet's state after recomposition.
            val onHue = remember { { f: Float ->
                hue = f * 360f
                // HSVToColor returns an opaque ARGB int; masking to 24 bits keeps rgb in the same
                // alpha-free form as the swatches, so selected == c can match.
                val c = android.graphics.Color.HSVToColor(floatArrayOf(hue, 1f, 1f)) and 0xFFFFFF
                rgb = c
                // Moving the hue recomputes strength from the produced colour, which is fully
                // saturated, so the strength bar jumps to full.
                sat = FloatArray(3).also { android.graphics.Color.RGBToHSV((c shr 16) and 255, (c shr 8) and 255, c and 255, it) }[1]
            } }
            // Thirteen stops at 0, 30, …, 360 degrees; the first and last are both red, so the
            // ring wraps without a seam.
            GradientBar((0..12).map { Color(composeColour(android.graphics.Color.HSVToColor(floatArrayOf((it * 30).toFloat(), 1f, 1f)) and 0xFFFFFF)) },
                hue / 360f, "Colour", onHue)
            // The strength bar: from white at zero to the current hue at full saturation at one.
            Text("Strength", style = Ie.small, color = Ie.faint)
            val onSat = remember { { f: Float ->
                sat = f
                // A strength at or near zero snaps to exact white, not a near-white from HSV
                // rounding.
                val c = if (f <= 0.001f) 0xFFFFFF
                else android.graphics.Color.HSVToColor(floatArrayOf(hue, f, 1f)) and 0xFFFFFF
                rgb = c
            } }
            GradientBar(listOf(Color.White, Color(composeColour(android.graphics.Color.HSVToColor(floatArrayOf(hue, 1f, 1f)) and 0xFFFFFF))),
                sat, "Strength", onSat)
            // Tapping a swatch picks it and moves both bars to match.
            Text("Whites", style = Ie.small, color = Ie.faint)
            SwatchRow(STRIP_WHITES.map { it.first }, rgb) { c -> rgb = c
                // The remembered hsv array is reused as scratch. The opaque alpha is added so the
                // swatch converts as a visible colour.
                android.graphics.Color.colorToHSV(0xFF000000.toInt() or c, hsv)
                hue = hsv[0]; sat = hsv[1] }
            Text("Favourites", style = Ie.small, color = Ie.faint)
            SwatchRow(STRIP_COLOURS.map { it.first }, rgb) { c -> rgb = c
                android.graphics.Color.colorToHSV(0xFF000000.toInt() or c, hsv)
                hue = hsv[0]; sat = hsv[1] }
            // Rebuilt only when onPick changes; rgb is read at tap time, so the latest colour is
            // passed.
            val apply = remember(onPick) { { onPick(rgb) } }
            PulseButton("Use this colour", onClick = apply)
        }
    }
}
