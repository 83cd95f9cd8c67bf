package com.mivovo.ie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

// ── the device's hero card: its artwork, with status, headline and power control floating over it ──
@Composable fun DeviceHero(
    d: SavedDevice,
    l: Live,
    height: Dp,
    send: (String, String) -> Unit,
) {
    val power = powerOf(l)
    val off = power?.on == false
    // With no power capability, off is false, so the device counts as on.
    val on = !off
    val levels = artLevels(l)
    // The level shown in the headline comes only from the capability keyed "all".
    val level = l.caps.firstOrNull { it.key == "all" } as? Capability.Level
    val stair = Kind.of(d.kind) == Kind.STAIR
    // A stair draws its own hero.
    if (stair) {
        StairHero(l, height > 200.dp, send)
        return
    }
    val display = Kind.of(d.kind) == Kind.DISPLAY
    // Only a display needs its shown list; every other kind gets an empty one.
    val shown = if (display) Displays.shown(l) else emptyList()
    val headline = when {
        stair -> stairStatus(l).first
        // Until the first check has come back, say Connecting rather than Offline.
        !l.online -> if (l.checked) "Offline" else "Connecting"
        // A display's big line is how many devices it shows; what each one is, sits on the second line.
        display -> when (shown.size) {
            0 -> "Empty"
            1 -> "1 device"
            else -> "${shown.size} devices"
        }
        // With no capabilities there is nothing to report, so an ellipsis stands in for a value.
        l.caps.isEmpty() -> "…"
        // The power toggle is the master, so when it is off the headline says Off, not the kept level.
        power != null && off -> "Off"
        level != null -> "${level.value}%"
        power != null -> "On"
        else -> d.model
    }
    val sub = when {
        stair -> stairStatus(l).second
        !l.online -> "Last seen on this Wi-Fi"
        display -> if (shown.isEmpty()) "Add what it should show" else shown.joinToString(" · ") { it.second }
        // Levels are still reported while the power is off, so the line says they are kept instead
        // of counting them as lit.
        levels.isNotEmpty() && power != null && off -> "Levels kept for next time"
        levels.isNotEmpty() -> {
            // A level counts as lit only above zero, and a strip only when its glow is non-null,
            // so four levels with three above zero and one glowing strip read "3 of 4 lit · 1
            // strip on".
            val lit = levels.count { it > 0 }
            val strips = stripGlow(l).count { it != null }
            "$lit of ${levels.size} lit" + when (strips) {
                0 -> ""
                1 -> " · 1 strip on"
                else -> " · $strips strips on"
            }
        }
        else -> Kind.of(d.kind).label
    }

    GlassCard(
        enter(Modifier.fillMaxWidth(), 0),
        glow = if (isLit(l)) 1f else 0f,
        padding = 0.dp,
    ) {
        Box(Modifier.fillMaxWidth().height(height)) {
            DeviceArt(artKindOf(d.kind, d.model), levels, artOn(l),
                l.online, Modifier.fillMaxSize(),
                stair = stairLook(l), stripGlow = stripGlow(l))
            // A fade only where the words are, so nothing reads as a band of colour sitting above them.
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color(0xD9070A11))))

            // Status, floating over the art rather than boxed above it.
            Row(
                modifier = Modifier.align(Alignment.TopStart).padding(12.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x99070A11)).padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                LiveDot(l.online, 7.dp, true, l.checked)
                Text(
                    "${l.word}${l.fw?.let { "  ·  $it" } ?: ""}",
                    style = Ie.small, color = Color(0xFFDDE3EE),
                )
            }

            Column(
                // Leave room on the right for the power control when it is shown.
                modifier = Modifier.align(Alignment.BottomStart).padding(18.dp)
                    .padding(end = if (power != null && l.online) 90.dp else 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The headline scales itself down rather than running off the panel.
                com.mivovo.ie.ui.FitText(headline,
                    if (stair) Ie.hero.copy(fontSize = 30.sp)
                    else Ie.number.copy(fontSize = 40.sp),
                    Color(0xFFF4F6FA))
                Text(sub, style = Ie.small, color = Color(0xFFB8C2D6), maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }

            // The power control, only when the device has one and is online.
            if (power != null && l.online) {
                Box(Modifier.align(Alignment.BottomEnd).padding(14.dp)) {
                    // The orb only appears when power is non-null, so on here reflects the
                    // device's actual power state.
                    PowerOrb(on, 76.dp, onClick = {
                        if (on) send("power", "off")
                        else send("power", "on")
                    })
                }
            }
        }
    }
}
