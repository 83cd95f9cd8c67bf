package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

@Composable
fun StairPanel(d: SavedDevice, l: Live, send: (String, String) -> Unit, onSchedules: () -> Unit) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Segmented(listOf("Control", "Lights", "Setup"), tab) { tab = it }
    when (tab) {
        0 -> StairControl(d, l, send, onSchedules)
        1 -> StairLights(d, l, send)
        else -> StairSetup(l, send)
    }
}

/**
 * What a glance at the card should read.
 */
fun stairStatus(l: Live): Pair<String, String> {
    val s = l.extra
    // Until the first check finishes, offline reads as still connecting.
    if (!l.online && !l.checked) return "Connecting" to "Looking for it on this Wi-Fi"
    if (!l.online) return "Offline" to "Last seen on this Wi-Fi"
    if (s == null) return "…" to "Reading the controller"

    return when {
        // Standby yields to an effect show or manual fill, since those still light the stairs.
        l.num("sb") == 1 && l.num("pty") != 1 && l.num("mm") != 1 ->
            "Standby" to "Sensors ignored until switched on"
        l.num("cal") == 1 ->
            "Calibrating" to "Step ${l.num("cs") + 1}, ${l.num("cl")} LEDs marked"
        l.num("pty") == 1 -> {
            val effects = SK.EFFECTS
            // pan counts from 1, while EFFECTS is indexed from 0; an out-of-range value leaves the
            // detail empty.
            val n = l.num("pan", 1) - 1
            "Effect show" to (if (n in effects.indices) effects[n] else "")
        }
        l.num("mm") == 1 -> "Manual" to "Filled by hand"
        l.num("act") == 1 -> "Lighting the way" to holdLine(l)
        else -> "Ready" to SK.modeName(l.num("mode", 11), l.num("it", 3))
    }
}

private fun holdLine(s: Live): String {
    // A missing ho gives -1, which skips the countdown.
    val ho = s.num("ho", -1)
    return when {
        s.num("eo") == 1 -> "Early off: nobody is on the stairs"
        // Rounds milliseconds up to whole seconds, so 1 ms reads "1 s", 1000 reads "1 s" and 1001
        // reads "2 s".
        ho >= 0 -> "Going dark in ${(ho + 999) / 1000} s"
        s.num("top") == 1 -> "Top sensor"
        s.num("bot") == 1 -> "Bottom sensor"
        else -> "Walking"
    }
}
