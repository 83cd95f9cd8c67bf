package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.graphics.Color
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

// LED strips panel.

/** Strip types that can be selected. */
private val STRIP_TYPES = listOf(
    Opt(1, "WS2811 / WS2812B", "12 V WS2811 (one IC drives three LEDs) or 5 V WS2812B"),
    Opt(2, "TM1834 RGBW", "Four-channel strips with a white LED"),
    Opt(3, "MT16703", "WS2811-compatible 12 V strips"),
    Opt(4, "WS2815", "12 V with a backup data line"),
)

private val ORDERS = listOf("RGB", "RBG", "GRB", "GBR", "BRG", "BGR")

/** The four named white points. */
val STRIP_WHITES = listOf(
    16757867 to "Warm white",
    16765347 to "Soft white",
    16773600 to "Neutral white",
    14543103 to "Cool white",
)

/** The twelve named saturated colours. */
val STRIP_COLOURS = listOf(
    16722448 to "Red", 16738816 to "Orange", 16756736 to "Amber", 16770560 to "Yellow",
    8191790 to "Lime", 53866 to "Green", 58824 to "Teal", 46335 to "Sky",
    2113791 to "Blue", 6958079 to "Violet", 12594175 to "Purple", 16723610 to "Pink",
)

fun colourName(rgb: Int): String =
    (STRIP_WHITES + STRIP_COLOURS).firstOrNull { it.first == rgb }?.second
        ?: "#%06X".format(rgb)

/**
 * Masking to 24 bits keeps the output at six digits, so -1 gives "FFFFFF".
 */
fun hex6(rgb: Int): String = "%06X".format(rgb and 0xFFFFFF)

private fun composeColour(rgb: Int): Color =
    Color(0xFF000000.toInt() or rgb)

/**
 * Label keys and default names are one-based: index 0 reads "s1" and falls back to "Strip D1".
 */
fun stripName(d: SavedDevice, i: Int): String = d.labels["s${i + 1}"] ?: "Strip D${i + 1}"
fun stripsOf(l: Live): List<StripState>? {
    val arr = l.extra?.optJSONArray("px") ?: return null
    return List(arr.length()) { i ->
        val o = arr.optJSONObject(i)
        // A missing or non-hex "c" or "c2" falls back to the default colour instead of failing the
        // whole list.
        val hex1 = o?.optString("c")?.toIntOrNull(16) ?: 0xFFB46B
        val hex2 = o?.optString("c2")?.toIntOrNull(16) ?: 0x2040FF
        // An entry that is not a JSON object gives an off, unreversed strip with every other field
        // at its default.
        StripState(o != null && o.optInt("on") == 1, o?.optInt("b", 80) ?: 80,
            o?.optInt("e") ?: 0, o?.optInt("v", 40) ?: 40, hex1, hex2,
            o?.optInt("n", 100) ?: 100, o?.optInt("t", 1) ?: 1,
            o?.optInt("o", 3) ?: 3, o != null && o.optInt("r") == 1)
    }
}

/** The linked flag from the status extras. */
fun stripsLinked(l: Live): Boolean = l.extra?.optInt("sync") == 1

/**
 * Glow for each strip tile: the strip's colour A for effects that use it,
 * a fixed colour per effect otherwise, null (dark) while the strip is off or
 * the device is offline. Power off = everything dark, regardless of what each
 * strip says.
 */
fun stripGlow(l: Live): List<Int?> {
    val ss = stripsOf(l) ?: return emptyList()
    val power = l.caps.firstOrNull { it.key == "power" } as? Capability.Toggle
    // Every strip maps to null, so the result keeps one entry per strip.
    if (power != null && !power.on) return ss.map { null }
    val linked = stripsLinked(l)
    return ss.indices.map { i ->
        // Linked: the first strip's state drives every strip's tile.
        val s = if (linked) ss[0] else ss[i]
        if (!l.online || !s.on) null
        else when {
            StripFx.uses(s.fx, 1) -> s.a
            s.fx == 8 -> 0xFF6A10
            s.fx == 9 -> 0x0090C0
            s.fx == 10 -> 0x30D090
            else -> 0xFFC080
        }
    }
}

/** Local animation clock: milliseconds since the first frame. */
@Composable
private fun rememberClock(): State<Long> {
    val clock = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // The first frame's time becomes the origin, so the clock starts at zero.
        val t0 = withFrameMillis { it }
        // The loop ends only when the effect is cancelled as it leaves composition.
        while (true) withFrameMillis { clock.longValue = it - t0 }
    }
    return clock
}
