package com.mivovo.ie.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Manual fill card. The fill level lights either the whole string (pl) or, in
 * stairs-only mode, the step count (sc).
 */
@Composable

private fun ManualCard(device: SavedDevice, live: Live, send: (String, String) -> Unit) {
    val leds = if (SK.stairsOnly(live.num("mode", 11))) live.num("sc", 24) else live.num("pl", 100)
    // Kept at least 1 so the percent and manual writes never divide by zero when the count reads
    // 0.
    val total = leds.coerceAtLeast(1)
    val manual = live.num("mm") == 1

    val pct = remember { mutableIntStateOf(0) }
    val dragging = remember { mutableStateOf(false) }
    // ml may be negative, so only its size counts. Example: ml = -12 with a total of 24 gives 50%.
    // Outside manual mode the level shows 0.
    val livePct = if (manual) (abs(live.num("ml")) * 100f / total).roundToInt().coerceIn(0, 100) else 0
    // Follow the unit's level unless the user is dragging the slider
    LaunchedEffect(livePct, dragging.value) { if (!dragging.value) pct.intValue = livePct }
    // Kept across recompositions so the 200 ms limit spans the whole drag.
    val lastSent = remember { mutableLongStateOf(0L) }

    GlassCard(Modifier.fillMaxWidth().enter(2).animateContentSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.Hand, Ie.Amber, Ie.Amber.copy(alpha = 0.16f), 36.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Manual fill", color = Ie.Text, style = Ie.Head)
                Text(
                    if (manual) "Held by hand; the sensors wait" else "Light the stairs by hand, from the top",
                    color = Ie.Dim, style = Ie.Small
                )
            }
            Text("${pct.intValue}%", color = Ie.AmberText, style = Ie.Title)
        }
        Spacer(Modifier.height(14.dp))
        IeSlider(
            pct.intValue,
            enabled = true,
            onChange = { v ->
                dragging.value = true; pct.intValue = v
                if (v == 0) send(SK.manualWrite(device, total, 0), "manual:0")
                else {
                    // Sends during a drag are limited to one every 200 ms. Zero skips this limit
                    // so the lights go out at once, and onChangeFinished always sends the final
                    // value, so a last step dropped by the limit still goes out.
                    val now = System.currentTimeMillis()
                    if (now - lastSent.longValue >= 200) {
                        lastSent.longValue = now; send(SK.manualWrite(device, total, v), "manual:$v")
                    }
                }
            },
            onChangeFinished = {
                val v = pct.intValue
                send(SK.manualWrite(device, total, v), "manual:$v"); dragging.value = false
            }
        )
        if (manual) {
            Spacer(Modifier.height(12.dp))
            // Manual mode is turned off first, then a zero level is written.
            PillButton("Back to automatic", onClick = { send("setMM,${device.addr},0", "mm:0"); send(SK.manualWrite(device, total, 0), "manual:0") })
        }
    }
}
