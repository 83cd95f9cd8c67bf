package com.mivovo.ie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.Live
import kotlinx.coroutines.delay

@Composable
fun LinkBadge(live: Live, modifier: Modifier) {
    var fps by remember { mutableIntStateOf(0) }
    // rememberUpdatedState lets the effect, started once under Unit, read the current frame count
    // instead of the value captured at launch.
    val frames by rememberUpdatedState(live.frames)
    // Frames received per second, sampled once a second.
    LaunchedEffect(Unit) {
        var last = frames
        // If the counter drops between samples, the rate shows 0 rather than a negative number.
        // Example: last 120, now 150 gives 30/s.
        while (true) { delay(1000); fps = (frames - last).coerceAtLeast(0); last = frames }
    }
    val fresh = live.freshFrame() != null
    val viaBluetooth = live.viaBluetooth
    val viaCloud = live.viaCloud
    val activity = live.num("act") == 1 || live.num("top") == 1 || live.num("bot") == 1
    // Cloud is checked first, so it keeps its colours even when no fresh frame exists.
    val (fg, bg) = when {
        viaCloud -> Color(0xFFC9B8FF) to Color(0x558E6CFF)
        fresh && viaBluetooth -> Color(0xFF7FDBFF) to Color(0x553AA7FF)
        fresh -> Color(0xFF7CE8A3) to Color(0x5530D158)
        else -> Color(0xFFFFC46B) to Color(0x55FF9F0A)
    }
    // With no activity flag set, "idle" replaces the rate.
    val rateLabel = if (activity) "$fps/s" else "idle"
    val label = when {
        viaCloud -> if (!fresh) "Cloud" else "Cloud · $rateLabel"
        fresh && viaBluetooth -> "Bluetooth · $rateLabel"
        !fresh -> if (viaBluetooth) "Bluetooth" else "Wi-Fi"
        else -> "UDP · $rateLabel"
    }
    Text(
        label,
        modifier
            .clip(RoundedCornerShape(50))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = fg,
        style = Ie.small.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
    )
}

@Composable
private fun SensorsCard(live: Live) {
    val hf = live.num("hf")
    GlassCard(Modifier.fillMaxWidth().enter(3), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // Bottom sensor first, then top.
            val bot = live.num("bot")
            // hf is a bit mask: bit 2 flags the bottom sensor and bit 1 the top, matching the
            // banner's cases.
            SensorRow("Bottom sensor", bot == 1, hf and 2 != 0, StairColours.bot)
            HorizontalDivider(color = Ie.line)
            SensorRow("Top sensor", live.num("top") == 1, hf and 1 != 0, StairColours.top)
            // The hold row shows only while holding or once a hold value is known.
            val holding = live.num("eo") == 1
            // -1 marks no known hold value.
            val hold = live.num("ho", -1)
            if (holding || hold >= 0) {
                HorizontalDivider(color = Ie.line)
                HoldRow(hold, holding)
            }
        }
    }
    if (hf != 0) {
        val msg = when (hf) {
            1 -> "The top sensor has been active for over 2 minutes: blocked or faulty?"
            2 -> "The bottom sensor has been active for over 2 minutes: blocked or faulty?"
            else -> "Both sensors have been active for over 2 minutes: blocked or faulty?"
        }
        Banner(msg, Tone.Bad)
    }
}
