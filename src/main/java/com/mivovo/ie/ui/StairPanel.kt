/*
 * Draws the stair lighting panel: three tabs (Control, Lights, Setup) whose cards read the
 * controller's reported values from Live by string key and act through the send(key, value)
 * callback. Nothing here stores device state. Each switch, slider and sheet sends a command, and
 * the screen changes only when later frames report new values. The only local state is view state:
 * the open tab, slider echoes while dragging, a one-minute activity trace, a peak power reading
 * and which option sheet is open. stairStatus, stairLit, stairView and stairStepCount are plain
 * functions that reduce a Live to summary values, and the same key rules recur in the composables.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.DeviceHub
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextStyle
import kotlin.math.max
import androidx.compose.animation.animateContentSize
import kotlin.math.abs
import kotlin.math.roundToInt
import androidx.compose.material3.Switch
import androidx.compose.foundation.border
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.aspectRatio
import org.json.JSONObject
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.launch
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.material3.ExperimentalMaterial3Api

@Composable
fun StairPanel(d: SavedDevice, l: Live, send: (String, String) -> Unit, onSchedules: () -> Unit) {
    // rememberSaveable keeps the chosen tab across recreation of the screen, such as a rotation. A
    // plain remember would reset it to Control.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Segmented(listOf("Control", "Lights", "Setup"), tab) { tab = it }
    // Only 0 and 1 are matched. Any other index, including 2, shows Setup.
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
    // The checks run in order and the first match returns. Connection state wins over everything,
    // and a null extra means no frame has been parsed yet, so no key below is read before one
    // arrives.
    val s = l.extra
    if (!l.online && !l.checked) return "Connecting" to "Looking for it on this Wi-Fi"
    if (!l.online) return "Offline" to "Last seen on this Wi-Fi"
    if (s == null) return "…" to "Reading the controller"

    // Priority is standby, calibration, effect show, manual, active, then ready. For example, with
    // "cal" 1 and "act" 1 the card says Calibrating. Ready falls back to "mode" 11 and "it" 3 when
    // those keys are absent.
    return when {
        // Standby only wins while neither "pty" nor "mm" is 1. stairLit applies the same test, so
        // the card text and the lit count agree.
        l.num("sb") == 1 && l.num("pty") != 1 && l.num("mm") != 1 ->
            "Standby" to "Sensors ignored until switched on"
        // "cs" counts completed steps from zero, so adding one gives the step being marked. With
        // "cs" 2 and "cl" 40 it reads "Step 3, 40 LEDs marked".
        l.num("cal") == 1 ->
            "Calibrating" to "Step ${l.num("cs") + 1}, ${l.num("cl")} LEDs marked"
        l.num("pty") == 1 -> {
            val effects = SK.EFFECTS
            // "pan" is one-based, while SK.EFFECTS is indexed from zero. A value outside the
            // range, such as 0 or one past the end, leaves the detail line empty instead of
            // throwing.
            val n = l.num("pan", 1) - 1
            "Effect show" to (if (n in effects.indices) effects[n] else "")
        }
        l.num("mm") == 1 -> "Manual" to "Filled by hand"
        l.num("act") == 1 -> "Lighting the way" to holdLine(l)
        else -> "Ready" to SK.modeName(l.num("mode", 11), l.num("it", 3))
    }
}

/**
 * Builds the second line while the stairs are lit. An early-off flag beats the countdown, and the
 * countdown beats the sensor names.
 */
private fun holdLine(s: Live): String {
    val ho = s.num("ho", -1)
    return when {
        s.num("eo") == 1 -> "Early off: nobody is on the stairs"
        // Integer ceiling of milliseconds to seconds: 1500 ms gives (1500 + 999) / 1000 = 2 s, and
        // 1000 ms gives exactly 1 s. A missing "ho" defaults to -1 and skips this branch.
        ho >= 0 -> "Going dark in ${(ho + 999) / 1000} s"
        s.num("top") == 1 -> "Top sensor"
        s.num("bot") == 1 -> "Bottom sensor"
        else -> "Walking"
    }
}

@Composable
private fun StairControl(
    device: SavedDevice, live: Live, send: (String, String) -> Unit, onSchedules: () -> Unit,
) {
    // Standby disables the Up and Down pads and shows the banner. Stop stays usable, so the lights
    // can still be switched off.
    val standby = live.num("sb") == 1

    if (standby) {
        Banner("Standby: the stairs stay dark and ignore the sensors. " +
            "Switch them on with the round button above.", Tone.Warm, Ico.power)
    }

    // Walk buttons: trigger the top or bottom sensor, or switch everything off.
    Row(
        Modifier.fillMaxWidth().enter(1),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The dot is the top-sensor colour only while "top" is 1. Otherwise it is null and
        // WalkButton fades the dot to its idle colour. remember(send) keeps the click lambda the
        // same across recompositions unless send changes.
        WalkButton(Ico.arrowUp, "Up", "Top sensor",
            colours = StairColours.top to Color(0xFF7FDBFF), enabled = !standby,
            modifier = Modifier.weight(1f),
            dot = StairColours.top.takeIf { live.num("top") == 1 },
            onClick = remember(send) { { send("up", "") } })
        // Stop passes no dot, and its sub line does not end in "sensor", so no walking light is
        // drawn for it.
        WalkButton(Ico.stop, "Stop", "All dark",
            colours = Ie.red to Color(0xFFFF9A5C), enabled = true,
            modifier = Modifier.weight(1f),
            onClick = remember(send) { { send("stop", "") } })
        WalkButton(Ico.arrowDown, "Down", "Bottom sensor",
            colours = StairColours.bot to Color(0xFFB39BFF), enabled = !standby,
            modifier = Modifier.weight(1f),
            dot = StairColours.bot.takeIf { live.num("bot") == 1 },
            onClick = remember(send) { { send("down", "") } })
    }

    ManualCard(device, live, send)

    SensorsCard(live)

    Row(
        Modifier.fillMaxWidth().enter(3),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile sends the opposite of the state the controller last reported, as "1" or "0".
        // The tile only flips after a frame confirms the change.
        ToggleTile(Ico.moon, "Night only", live.num("no") == 1,
            Modifier.weight(1f),
            remember(send) { { on -> send("no", if (on) "1" else "0") } })
        ToggleTile(Ico.scenes, "Effect show", live.num("pty") == 1,
            Modifier.weight(1f),
            remember(send) { { on -> send("pty", if (on) "1" else "0") } })
        ToggleTile(Ico.hand, "Greeting", live.num("ge") == 1,
            Modifier.weight(1f),
            remember(send) { { on -> send("ge", if (on) "1" else "0") } })
    }
    // "Night only" is on but the controller has no day/night state yet.
    if (live.num("no") == 1 && live.num("day", -1) == -1) {
        Text("Night only needs the internet once, for the time and the " +
            "controller's place; until then the sensors work all day.",
            color = Ie.faint, style = Ie.small)
    }

    // Dragging streams values through DeviceHub.sendLive for the device id. Only the release goes
    // through send. The slider stays between 5 and 100, and the value falls back to 100 when "br"
    // is missing.
    TuneCard("Brightness", Ico.dimmer,
        value = live.num("br", 100), range = 5..100,
        fmt = { "$it%" }, warm = true,
        onLive = { DeviceHub.sendLive(device.id, "br", it.toString()) },
        onCommit = remember(send) { { it -> send("br", it.toString()) } })

    EffectCard(device, live, send)

    SectionTitle("Last 60 seconds")
    TraceCard(live)

    SectionTitle("Right now")
    NowTiles(live)

    ScheduleCard(device, live, onSchedules)

}

@Composable
fun LinkBadge(live: Live, modifier: Modifier) {
    // Received frames are counted once a second. Only the difference is shown, and a counter that
    // goes backwards is clamped to 0.
    var fps by remember { mutableIntStateOf(0) }
    val frames by rememberUpdatedState(live.frames)
    // Frames received per second, sampled once a second.
    LaunchedEffect(Unit) {
        // rememberUpdatedState lets this loop, started once, read the latest frame count without
        // restarting. Each pass stores the count as the baseline for the next second.
        var last = frames
        while (true) { delay(1000); fps = (frames - last).coerceAtLeast(0); last = frames }
    }
    val fresh = live.freshFrame() != null
    val viaBluetooth = live.viaBluetooth
    val viaCloud = live.viaCloud
    val activity = live.num("act") == 1 || live.num("top") == 1 || live.num("bot") == 1
    // Colour precedence: cloud wins whether or not the frame is fresh, then a fresh Bluetooth
    // frame, then a fresh frame. A stale local link shows the amber pair.
    val (fg, bg) = when {
        viaCloud -> Color(0xFFC9B8FF) to Color(0x558E6CFF)
        fresh && viaBluetooth -> Color(0xFF7FDBFF) to Color(0x553AA7FF)
        fresh -> Color(0xFF7CE8A3) to Color(0x5530D158)
        else -> Color(0xFFFFC46B) to Color(0x55FF9F0A)
    }
    // The rate only shows while either sensor or "act" is 1. Otherwise the badge reads idle, so a
    // quiet link is not shown as 0/s.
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
    // "hf" is read as bit flags: value 1 marks the top sensor and value 2 the bottom. So "hf" 3
    // marks both rows as stuck and picks the "both" banner.
    val hf = live.num("hf")
    GlassCard(Modifier.fillMaxWidth().enter(3), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // Bottom sensor first, then top.
            val bot = live.num("bot")
            // The bottom row tests bit 2 and the top row bit 1, matching the banner texts below.
            SensorRow("Bottom sensor", bot == 1, hf and 2 != 0, StairColours.bot)
            HorizontalDivider(color = Ie.line)
            SensorRow("Top sensor", live.num("top") == 1, hf and 1 != 0, StairColours.top)
            // The hold row shows only while holding or once a hold value is known.
            val holding = live.num("eo") == 1
            val hold = live.num("ho", -1)
            // "ho" defaults to -1, so the hold row appears when a countdown value arrives or
            // early-off is set, and disappears when both are gone.
            if (holding || hold >= 0) {
                HorizontalDivider(color = Ie.line)
                HoldRow(hold.toLong(), holding)
            }
        }
    }
    // Any value other than 1 or 2, such as 3, falls through to the both-sensors message.
    if (hf != 0) {
        val msg = when (hf) {
            1 -> "The top sensor has been active for over 2 minutes: blocked or faulty?"
            2 -> "The bottom sensor has been active for over 2 minutes: blocked or faulty?"
            else -> "Both sensors have been active for over 2 minutes: blocked or faulty?"
        }
        Banner(msg, Tone.Bad)
    }
}

@Composable private fun SensorRow(name: String, active: Boolean, stuck: Boolean, col: Color) {
    // Stuck beats triggered, which beats clear. The colour fades between states, and the same
    // order picks the status text.
    val c by animateColorAsState(
        if (stuck) StairColours.org
        else if (active) col else Ie.well, label = "sensor")
    Row(Modifier.fillMaxWidth().padding(vertical=12.dp), verticalAlignment=Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(12.dp))
        Text(name, Modifier.weight(1f), color=Ie.text, style=Ie.text15)
        Text(
            if (stuck) "Stuck — check it"
            else if (active) "Triggered" else "Clear",
            color=if (stuck) StairColours.org
                else if (active) col else Ie.faint,
            style=Ie.text15)
    }
}

@Composable private fun HoldRow(holdMs: Long, early: Boolean) {
    // The start time is re-taken whenever a new hold value arrives, so every frame that reports
    // "ho" restarts the local countdown from the latest figure.
    val start = remember(holdMs) { System.currentTimeMillis() }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // In early mode the effect returns at once and the clock stops ticking. The row then shows
    // fixed text instead of seconds.
    LaunchedEffect(early) {
        if (early) return@LaunchedEffect
        while (true) { now = System.currentTimeMillis(); delay(200) }
    }
    val elapsed = (now - start).coerceAtLeast(0)
    // Ceiling so it never reads "0 s" while the timer still has time.
    val secs = ((holdMs - elapsed + 999) / 1000).toInt()
    Row(Modifier.fillMaxWidth().padding(vertical=12.dp), verticalAlignment=Alignment.CenterVertically) {
        Text(if (early) "Turning off" else "Turning off in",
            Modifier.weight(1f), color=Ie.text, style=Ie.text15)
        Text(if (early) "Early — clean exit" else if (secs>0) "${secs}s" else "now",
            color=StairColours.org, style=Ie.head.copy(fontSize=15.sp))
    }
}

@Composable
private fun TraceCard(live: Live) {
    // The loop is launched once, so it reads the Live through this holder to sample the newest
    // frame each second instead of the first one.
    val cur = rememberUpdatedState(live)
    val trace = remember { mutableStateOf(IntArray(60)) } // 0 idle 1 top 2 bottom 3 active
    LaunchedEffect(Unit) {
        delay(1000)
        while (true) {
            val arr = IntArray(60)
            // A new array is built each tick and everything is shifted one slot right, dropping
            // the oldest second. Slot 0 always holds the latest sample, so the newest second is
            // drawn at the left edge.
            System.arraycopy(trace.value, 0, arr, 1, 59)
            val c = cur.value
            // Top beats bottom, and both beat plain activity. A second with both sensors on is
            // recorded as top.
            arr[0] = when {
                c.num("top") == 1 -> 1
                c.num("bot") == 1 -> 2
                c.num("act") == 1 -> 3
                else -> 0
            }
            trace.value = arr
            delay(1000)
        }
    }
    // "col" is one-based. A missing entry, for example "col" 0 or a number past the end, draws lit
    // seconds in Ie.amber.
    val strip = SK.COLORS.getOrElse(live.num("col", 3) - 1) { Ie.amber }
    GlassCard(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(22.dp)) {
            // Each second gets one equal slot. On a 600 px canvas a slot is 10 px wide and each
            // bar 9.5 px, leaving a hairline gap. The bar never goes below 2 px on narrow
            // canvases.
            val slot = size.width / 60f
            for (i in 0 until 60) {
                // Top and bottom codes use the sensor colours; lit seconds use the strip colour.
                val v = trace.value[i]; if (v == 0) continue
                val c = when (v) { 1 -> StairColours.top; 2 -> StairColours.bot; else -> strip }
                drawRect(
                    c, androidx.compose.ui.geometry.Offset(i * slot, 0f),
                    androidx.compose.ui.geometry.Size(max(2f, slot - 0.5f), size.height)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Legend(StairColours.top, "Top sensor"); Spacer(Modifier.width(12.dp))
            Legend(StairColours.bot, "Bottom sensor"); Spacer(Modifier.width(12.dp))
            Legend(strip, "Lit")
        }
    }
}

@Composable
private fun Legend(c: Color, label: String) {
    val style: TextStyle = Ie.small.copy(fontSize = 11.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c)); Spacer(Modifier.width(5.dp))
        Text(label, color = Ie.faint, style = style)
    }
}

// === Live tiles ===

@Composable
private fun NowTiles(live: Live) {
    val st = stairView(live)
    // Highest power reading seen so far; the power bar is scaled against it.
    val peak = remember { mutableIntStateOf(1) }
    // The peak only rises and starts at 1. It is kept only while this composable stays in
    // composition, so the bar is relative to the highest draw seen since then.
    if (st.w > peak.intValue) peak.intValue = st.w
    val stripColor = SK.COLORS.getOrElse(st.col - 1) { Ie.amber }
    // The step count prefers the calibrated table over the set count. See stairStepCount.
    val steps = stairStepCount(st)

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Tile("Power draw", "${st.w} W", Modifier.weight(1f), extra = {
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Ie.well), contentAlignment = Alignment.TopStart) {
                // The bar fills w / peak of the width. At 30 W with a 60 W peak it is half full,
                // and the highest reading so far fills it.
                Box(Modifier.fillMaxWidth(if (peak.intValue > 0) st.w.toFloat() / peak.intValue else 0f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(stripColor))
            }
        })
        // In stairs-only modes the denominator is the step count; otherwise it is "pl". The
        // numerator is always "lc".
        Tile("Lit now", "${st.lc} / ${if (SK.stairsOnly(st.mode)) steps else st.pl}", Modifier.weight(1f))
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Each figure is the per-LED value times "pl" over 1000, shown in seconds. For example,
        // "pu" 25 with "pl" 100 gives 2.5 s up.
        Tile("Learned pace",
            "%.1fs ↑ · %.1fs ↓".format(st.pu * st.pl / 1000f, st.pd * st.pl / 1000f),
            Modifier.weight(1f), small = true)
        Tile("Walks today", st.wtd.toString(), Modifier.weight(1f))
    }
    Text("Step channels carry brightness only, so they always show warm white. The railing strip shows your chosen colour.",
        style = Ie.small, color = Ie.faint)
}

// The Tile composable draws a glass-card tile with a label, a value and optional extra content.
@Composable
private fun Tile(
    label: String, value: String, modifier: Modifier,
    small: Boolean = false, extra: (@Composable () -> Unit)? = null,
) {
    GlassCard(modifier, padding = 14.dp) {
        Text(label, color = Ie.faint, style = Ie.small)
        Text(
            value, color = Ie.text,
            style = if (small) Ie.head.copy(fontSize = 15.sp) else Ie.title,
            modifier = Modifier.padding(top = 4.dp)
        )
        // The spacer is added only when extra content exists, so plain tiles keep their compact
        // height.
        extra?.let { Spacer(Modifier.height(8.dp)); it() }
    }
}

/**
 * Manual fill card. The fill level lights either the whole string (pl) or, in
 * stairs-only mode, the step count (sc).
 */
@Composable

private fun ManualCard(device: SavedDevice, live: Live, send: (String, String) -> Unit) {
    // The fill is scaled to the same count the controller lights: step count "sc" in stairs-only
    // modes (default 24), else "pl" (default 100).
    val leds = if (SK.stairsOnly(live.num("mode", 11))) live.num("sc", 24) else live.num("pl", 100)
    // Clamping to at least 1 keeps the percentage division below from dividing by zero when the
    // controller reports 0.
    val total = leds.coerceAtLeast(1)
    val manual = live.num("mm") == 1

    val pct = remember { mutableIntStateOf(0) }
    val dragging = remember { mutableStateOf(false) }
    // The level is read from "ml" (sign dropped) only in manual mode. With "ml" 6 and 24 steps it
    // is 6 * 100 / 24 = 25%. Outside manual mode the slider rests at 0.
    val livePct = if (manual) (abs(live.num("ml")) * 100f / total).roundToInt().coerceIn(0, 100) else 0
    // Follow the unit's level unless the user is dragging the slider
    LaunchedEffect(livePct, dragging.value) { if (!dragging.value) pct.intValue = livePct }
    // Time of the last streamed manual command. It throttles sends during a drag to one every 200
    // ms.
    val lastSent = remember { mutableLongStateOf(0L) }

    GlassCard(Modifier.fillMaxWidth().enter(2).animateContentSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.hand, Ie.amber, Ie.amber.copy(alpha = 0.16f), 36.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Manual fill", color = Ie.text, style = Ie.head)
                Text(
                    if (manual) "Held by hand; the sensors wait" else "Light the stairs by hand, from the top",
                    color = Ie.dim, style = Ie.small
                )
            }
            Text("${pct.intValue}%", color = Ie.amberText, style = Ie.title)
        }
        Spacer(Modifier.height(14.dp))
        // While dragging, the slider echoes locally and blocks the follow-the-unit effect. Each
        // streamed value and the final release send the percentage turned into a count by
        // manualLeds: for example 50% of 24 sends "12", and 33% of 24 rounds 7.92 to "8".
        IeSlider(
            pct.intValue,
            enabled = true,
            onValueChange = { v ->
                dragging.value = true; pct.intValue = v
                if (v == 0) send("manual", manualLeds(total, 0))
                else {
                    // Zero bypasses the throttle and is sent at once, so dragging to the bottom
                    // always turns the fill off. Other values wait until 200 ms have passed since
                    // the last send.
                    val now = System.currentTimeMillis()
                    if (now - lastSent.longValue >= 200) {
                        lastSent.longValue = now; send("manual", manualLeds(total, v))
                    }
                }
            },
            onValueChangeFinished = {
                val v = pct.intValue
                send("manual", manualLeds(total, v)); dragging.value = false
            }
        )
        if (manual) {
            Spacer(Modifier.height(12.dp))
            // Manual mode is cleared first, then a zero fill is sent, so the sensors take over
            // from dark stairs.
            PillButton("Back to automatic", onClick = { send("mm", "0"); send("manual", manualLeds(total, 0)) })
        }
    }
}

@Composable
private fun EffectCard(device: SavedDevice, live: Live, send: (String, String) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    // "pa" defaults to 1, so cycling counts as on when the key is absent, and the seconds-each row
    // is shown.
    val onEffects = live.num("pa", 1) == 1
    val currentEffect = live.num("pan", 1)
    GlassCard(modifier = Modifier.fillMaxWidth().enter(6), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // "pan" is one-based. An out-of-range number gives an empty subtitle instead of
            // throwing.
            val sub = SK.EFFECTS.getOrNull(currentEffect - 1).orEmpty()
            InfoRow("Effect animation", sub, icon = Ico.scenes, onClick = { picking = true })
            HorizontalDivider(color = Ie.line)
            InfoRow("Cycle through all", icon = Ico.refresh) {
                EffectCardAutoSwitch(onEffects, send)()
            }
            if (onEffects) {
                HorizontalDivider(color = Ie.line)
                // The seconds per effect stay within 2 to 60. The live stream goes through
                // EffectCardPcsLive(device), and the release sends "pcs".
                TuneRow("Seconds each", live.num("pcs", 10), 2..60, { "$it" }, EffectCardPcsLive(device), { send("pcs", it.toString()) })
            }
        }
    }
    // Options are numbered from 1 to match "pan". Picking sends the number and closes the sheet;
    // dismissing just closes it.
    if (picking) OptionSheet(
        title = "Effect animation",
        options = SK.EFFECTS.mapIndexed { i, n -> Opt(i + 1, n) },
        currentEffect,
        onDismiss = { picking = false },
        onPick = {
            send("pan", it.toString())
            picking = false
        }
    )
}

@Composable
private fun StairLights(d: SavedDevice, st: Live, send: (String, String) -> Unit) {
    // Install type and mode default to 3 and 11 when missing. The mode decides which setting keys
    // SK.visible returns for the sections below.
    val ledType = st.num("it", 3)
    val mode = st.num("mode", 11)
    val visible = SK.visible(mode)

    SectionTitle("Mode")
    GlassCard(Modifier.fillMaxWidth().enter(1), padding = 8.dp) {
        Column(
            Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
        ) {
            val modes = SK.modesFor(ledType)
            // Rows come from SK.modesFor(ledType), and a row is selected when its value equals the
            // reported "mode". Dividers go only between rows.
            for ((i, value) in modes.withIndex()) {
                val selected = value == mode
                if (i > 0) HorizontalDivider(color = Ie.line)
                // Tapping the selected row sends nothing. Any other row sends "mode" with its
                // position i in the list. The lambda is remembered per selection state and row.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressable(onClick = remember(selected, send, i) {
                            { if (!selected) send("mode", i.toString()) }
                        })
                        .padding(horizontal = 0.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(22.dp).clip(CircleShape)
                            .border(2.dp, if (selected) Ie.cyan else Ie.line, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (selected)
                            Box(
                                Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(Ie.pulse))
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            SK.modeName(value, ledType),
                            color = if (selected) Ie.text else Ie.dim,
                            style = Ie.head
                        )
                        Text(SK.modeHint(value), color = Ie.faint, style = Ie.small)
                    }
                }
            }
        }
    }

    // The colour section appears only when "col" is in the mode's visible keys. The right-hand
    // name is empty when "col" is out of range.
    if ("col" in visible) {
        SectionTitle(
            "Colour",
            right = {
                val colorMax = SK.COLOR_NAMES
                val idx = st.num("col", 3) - 1
                Text(
                    if (idx in colorMax.indices) colorMax[idx] else
                        "", color = Ie.faint, style = Ie.small
                )
            },
        )
        GlassCard(Modifier.fillMaxWidth().enter(2)) {
            ColourGrid(st.num("col", 3), remember(send) { { colour: Int -> send("col", colour.toString()) } })
        }
    }

    SectionTitle("Tuning")
    GlassCard(Modifier.fillMaxWidth().enter(3), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 0.dp)) {
            // The tuning rows are first collected as composable lambdas, so dividers can be placed
            // between whichever rows the mode shows without gaps or trailing lines.
            val rows = buildList<@Composable () -> Unit> {
                if ("sp" in visible) add({
                    SpeedRow(
                        st,
                        send,
                        d
                    )
                })
                // The off-delay row is the only row added for every mode.
                add({ OffDelayRow(st, send) })
                if ("fd" in visible) add({
                    PixelFadeRow(
                        st,
                        send,
                        d
                    )
                })
                if ("gp" in visible) add({ GroupSizeRow(st, send) })
                if ("pl" in visible) add({
                    PixelLengthRow(
                        st,
                        send,
                        d
                    )
                })
                if ("sc" in visible) add({ StairStepCountRow(st, send) })
                if ("sf" in visible) add({
                    StairFadeRow(
                        st,
                        send,
                        d
                    )
                })
            }
            // The rows are drawn in the order they were added, with a divider before all but the
            // first.
            for ((i, row) in rows.withIndex()) {
                if (i > 0) HorizontalDivider(color = Ie.line)
                row()
            }
        }
    }
    Text(
        "Auto learns from real walks: how fast people climb and come down, and how long they stay.",
        color = Ie.faint,
        style = Ie.small,
    )
}

// Grid of 4 x 6 colour swatches; reports the 1-based number of the swatch the user picks
// and gives the selected one an animated ring.
@Composable
private fun ColourGrid(
    selected: Int,
    onPick: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Four rows of six swatches give 24. This expects SK.COLORS to hold at least 24 entries,
        // since they are indexed directly.
        repeat(4) { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                repeat(6) { col ->
                    val colour = row * 6 + col + 1
                    // The reported number is one-based and the array index is zero-based, so row
                    // 1, column 2 is index 8 and reports colour 9.
                    val color = SK.COLORS[row * 6 + col]
                    val ring by animateDpAsState(
                        if (colour == selected) 3.dp else 0.dp,
                        spring(), label = "ring"
                    )
                    // Dark ring on light swatches, white ring on dark ones
                    val luma = (color.red * 0.299f + color.green * 0.587f + color.blue * 0.114f)
                    // The luma weights give pure white 1.0, which is above 0.55 and gets the dark
                    // ring. Pure blue gives 0.114 and gets a white ring.
                    val ringColor = if (luma > 0.55f) Color(0xFF10141C) else Color.White
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .pressable(haptic = true, onClick = { onPick(colour) })
                            .clip(CircleShape)
                            .background(color)
                            .border(1.dp, Ie.edge, CircleShape)
                            .border(ring, ringColor, CircleShape)
                    )
                }
            }
        }
    }
}

@Composable
private fun StairSetup(live: Live, onSend: (String, String) -> Unit) {
    // Holds the key of the option sheet being shown, or null for none. Each row sets it and each
    // sheet clears it on pick or dismiss.
    var open by remember { mutableStateOf<String?>(null) }
    val type = live.num("it", 3)

    // Install types the controller reports; all three when it reports none.
    val allowedTypes = run {
        // "its" is read straight from the extra JSON. Entries that are not numbers become 0
        // through optInt.
        val arr = live.extra?.optJSONArray("its")
        if (arr != null) List(arr.length()) { arr.optInt(it) } else listOf(1, 2, 3)
    }

    SectionTitle("Installation")
    GlassCard(Modifier.fillMaxWidth().enter(1), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // A type missing from SK.INSTALL_TYPES or SK.INSTALL_HINTS shows an empty label or
            // hint instead of failing.
            InfoRow("Install type", SK.INSTALL_TYPES[type] ?: "",
                icon = Ico.stair, onClick = { open = "it" })
            Text(SK.INSTALL_HINTS[type] ?: "",
                color = Ie.faint, style = Ie.small,
                modifier = Modifier.padding(start = 46.dp, bottom = 8.dp))

            HorizontalDivider(color = Ie.line)
            // The placement is matched by number, defaulting to 2. An unknown number leaves the
            // value blank.
            val place = SK.PLACEMENTS.firstOrNull { it.first == live.num("cp", 2) }
            InfoRow("Controller is at the", place?.second?.lowercase() ?: "",
                icon = Ico.chip, onClick = { open = "cp" })

            HorizontalDivider(color = Ie.line)
            // No match for "ld" shows "Off", including when the key is absent and reads as 0.
            val long = SK.LONG_DATA.firstOrNull { it.first == live.num("ld") }
            InfoRow("Long data (CN57)", long?.second ?: "Off",
                icon = Ico.wifi, onClick = { open = "ld" })
        }
    }

    SectionTitle("Strip")
    GlassCard(Modifier.fillMaxWidth().enter(2), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            val strip = SK.STRIP_TYPES.firstOrNull { it.first == live.num("st", 1) }
            InfoRow("Strip type", strip?.second ?: "",
                icon = Ico.tune, onClick = { open = "st" })
            HorizontalDivider(color = Ie.line)
            val order = SK.COLOUR_ORDERS.firstOrNull { it.first == live.num("co", 3) }
            InfoRow("Colour order", order?.second ?: "",
                icon = Ico.dimmer, onClick = { open = "co" })
        }
    }
    Text("If red shows as green, change the colour order while the strip is lit and watch it correct itself.",
        color = Ie.faint, style = Ie.small)

    // The calibration card shows when the current mode exposes "cal" or a calibration is running,
    // so a running calibration stays reachable after a mode change.
    val helpMode = SK.visible(live.num("mode", 11)).contains("cal")
    if (helpMode || live.num("cal") == 1) CalibrationCard(live, onSend)

    UsageCard(live)
    NightCard(live)

    // Only the sheet for the open key is drawn. Every pick sends that key with the chosen number
    // and closes the sheet.
    when (open) {
        "it" -> {
            // Only the types the controller allows are offered. Each one is labelled from
            // SK.INSTALL_TYPES and carries its hint.
            val opts = allowedTypes.map { n ->
                Opt(n, SK.INSTALL_TYPES[n] ?: "", SK.INSTALL_HINTS[n])
            }
            OptionSheet("Install type", opts, type,
                "Changing it may restart the controller.",
                { open = null }) { onSend("it", it.toString()); open = null }
        }
        "cp" -> OptionSheet("Where is the controller?",
            SK.PLACEMENTS.map { Opt(it.first, it.second) },
            live.num("cp", 2), "Decides which end of the stairs lights first.",
            { open = null }) { onSend("cp", it.toString()); open = null }
        "ld" -> OptionSheet("Long data (CN57)",
            SK.LONG_DATA.map { Opt(it.first, it.second) },
            live.num("ld"),
            "Copies one data output down a long cable (the terminal marks D1 to D4).",
            { open = null }) { onSend("ld", it.toString()); open = null }
        "st" -> OptionSheet("Strip type",
            SK.STRIP_TYPES.map { Opt(it.first, it.second) },
            live.num("st", 1), "As printed on the strip reel. The controller restarts to change it.",
            { open = null }) { onSend("st", it.toString()); open = null }
        "co" -> OptionSheet("Colour order",
            SK.COLOUR_ORDERS.map { Opt(it.first, it.second) },
            live.num("co", 3), "Applies at once, no restart.",
            { open = null }) { onSend("co", it.toString()); open = null }
    }
}

/**
 * Sends Cmd.calNew with "1" to begin calibrating.
 */
private fun startCalibration(send: (String, String) -> Unit) {
    send(Cmd.calNew, "1")
}

/**
 * Sends three commands in this order: "cal" 2, "cal" 0, then Cmd.calibrating 0.
 */
private fun cancelCalibration(send: (String, String) -> Unit) {
    send("cal", "2")
    send("cal", "0")
    send(Cmd.calibrating, "0")
}

/**
 * Sends "cal" 1 to record the marker position for the current step.
 */
private fun markStep(send: (String, String) -> Unit) {
    send("cal", "1")
}

/**
 * Sends "cal" 0 to finish.
 */
private fun saveCalibration(send: (String, String) -> Unit) {
    send("cal", "0")
}

@Composable
fun CalibrationCard(live: Live, send: (String, String) -> Unit) {
    // "cal" 1 switches the card between its idle buttons and the marking controls.
    val on = live.num("cal") == 1
    SectionTitle("Step calibration")
    GlassCard(modifier = Modifier.fillMaxWidth().animateContentSize()) {
        Row(verticalAlignment = Alignment.Top) {
            IconBubble(Ico.ruler, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 36.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                text = when {
                    // "cs" counts finished steps, so the step in progress is shown as "cs" + 1.
                    on -> "Step ${live.num("cs") + 1}: ${live.num("cl")} LEDs marked, ${live.num("cs")} steps done. Move the marker to this step's top edge, Mark, repeat, then Save."
                    // When a table exists ("stp" above 0), the idle text gives its size instead of
                    // the first-time instructions.
                    live.num("stp") > 0 -> "${live.num("stp")} steps saved. Start to do it again; Recover brings back the last table."
                    else -> "Every step can have its own length. Start, move the marker to a step's top edge, Mark, repeat, Save."
                },
                color = Ie.dim,
                style = Ie.small,
                modifier = Modifier.weight(1f)
            )
        }
        Spacer(Modifier.height(14.dp))
        // While idle the card offers Start and Recover. During calibration it offers nudges, Mark,
        // Save and Cancel.
        if (!on) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SoftButton("Start", modifier = Modifier.weight(1f), icon = Ico.ruler, onClick = { startCalibration(send) })
                // CalibrationRecover(send) is passed as the click handler itself, not called
                // inside a lambda.
                SoftButton("Recover last", modifier = Modifier.weight(1f), icon = Ico.refresh, onClick = CalibrationRecover(send))
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each nudge fires when a press begins. HoldButton cancels the launched call when
                // the finger lifts.
                HoldButton("−5", Modifier.weight(1f)) { CalibrationMoveMinus5(send)() }
                HoldButton("−1", Modifier.weight(1f)) { CalibrationMoveMinus1(send)() }
                HoldButton("+1", Modifier.weight(1f)) { CalibrationMovePlus1(send)() }
                HoldButton("+5", Modifier.weight(1f)) { CalibrationMovePlus5(send)() }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                PulseButton("Mark step", modifier = Modifier.weight(1.3f), onClick = { markStep(send) })
                SoftButton("Save", modifier = Modifier.weight(1f), onClick = { saveCalibration(send) })
                SoftButton("Cancel", modifier = Modifier.weight(1f), danger = true, onClick = { cancelCalibration(send) })
            }
        }
    }
}

@Composable
private fun UsageCard(live: Live) {
    // Without a parsed frame the whole card, including its title, is skipped.
    val x = live.extra ?: return
    SectionTitle("Usage")
    GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // These values come straight from the JSON with optInt defaults, so missing counters
            // read 0. "pl" defaults to 100.
            val pl = x.optInt("pl", 100)
            InfoRow("Walks today", x.optInt("wtd").toString(), icon = Ico.chart)
            HorizontalDivider(color = Ie.line)
            InfoRow("Walks in all", x.optLong("wtl").toString())
            HorizontalDivider(color = Ie.line)
            // Same scaling as the pace tile: "pu" 25 with "pl" 100 shows 2.5 s.
            InfoRow("Run up / down", "%.1f s / %.1f s".format(x.optInt("pu") * pl / 1000f, x.optInt("pd") * pl / 1000f))
            HorizontalDivider(color = Ie.line)
            InfoRow("Stays lit", "${x.optInt("hs")} s")
            HorizontalDivider(color = Ie.line)
            InfoRow("Power now", "about ${x.optInt("w")} W")
            HorizontalDivider(color = Ie.line)
            InfoRow("Running for", SK.uptime(x.optLong("up")))
            HorizontalDivider(color = Ie.line)
            // Any "hf" other than 0, 1 or 2 reads as both faulty and is drawn red.
            val hf = live.num("hf")
            InfoRow(
                "Sensors",
                when (hf) {
                    0 -> "OK"
                    1 -> "Top fault"
                    2 -> "Bottom fault"
                    else -> "Both fault"
                },
                valueColor = if (hf == 0) Ie.green else Ie.red
            )
        }
    }
}

// Shows whether it is day or night and, when known, the sunset and sunrise times.
@Composable
private fun NightCard(live: Live) {
    val x = live.extra ?: return
    // Each value defaults to -1 when absent. A negative "day" shows the not-known text.
    val day = x.optInt("day", -1)
    val sunrise = x.optInt("sr", -1)
    val sunset = x.optInt("ss", -1)

    SectionTitle("Night only")
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.moon, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 40.dp, 13.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (day < 0) {
                    Text("Day and night not known yet", color = Ie.text, style = Ie.head)
                    Text(
                        "The controller needs the internet once, for the time and its place. Until then night only lets the sensors work all day.",
                        color = Ie.dim, style = Ie.small,
                    )
                } else {
                    val isDay = day == 1
                    val headline = when {
                        // When both times are known they become the headline, and the day or night
                        // state moves to the detail line. Otherwise the state is the headline.
                        sunrise >= 0 && sunset >= 0 -> "Sunset ${clock12(sunset)} · sunrise ${clock12(sunrise)}"
                        isDay -> "Daytime now"
                        else -> "Night now"
                    }
                    // Null parts are dropped before joining. An empty "cty" becomes null, so the
                    // detail has no stray separator.
                    val detail = listOfNotNull(
                        if (sunrise >= 0 && sunset >= 0) (if (isDay) "Daytime now" else "Night now") else null,
                        x.optString("cty").ifEmpty { null },
                    ).joinToString(" · ")
                    Text(headline, color = Ie.text, style = Ie.head)
                    Text(detail, color = Ie.dim, style = Ie.small)
                }
            }
        }
    }
}

// Formats minutes since midnight as a 12-hour clock time.
private fun clock12(m: Int): String {
    // Minutes since midnight are split into hour and minute. 1110 gives h 18 and "6:30 PM", and 30
    // gives "12:30 AM" because (0 + 11) % 12 + 1 is 12.
    val h = m / 60
    return "%d:%02d %s".format((h + 11) % 12 + 1, m % 60, if (h % 24 >= 12) "PM" else "AM")
}

// The Segmented control: a row of selectable segments with an animated highlight
// behind the selected one.
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(46.dp).glass(23.dp).padding(4.dp)
    ) {
        // The padding comes before the constraints, so this divides the inner width. With three
        // options and 300 dp each segment is 100 dp, and selection 2 slides the highlight to 200
        // dp.
        val itemWidth = maxWidth / options.size
        val offsetX by animateDpAsState(
            targetValue = itemWidth * selected,
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 500f),
            label = "seg"
        )
        // The highlight is drawn before the row of labels, so it sits behind the text.
        Box(
            modifier = Modifier.offset(x = offsetX).width(itemWidth).fillMaxHeight()
                .clip(RoundedCornerShape(19.dp)).background(Ie.pulse).drawWithCache(GlossCache)
        )
        Row(modifier = Modifier.fillMaxWidth().fillMaxHeight(), verticalAlignment = Alignment.Top) {
            options.forEachIndexed { i, label ->
                val textColor by animateColorAsState(if (i == selected) Ie.onAccent else Ie.dim, label = "segc")
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .pressable(haptic = true, onClick = remember(onSelect, i) { { onSelect(i) } }),
                    contentAlignment = Alignment.Center
                ) { Text(label, style = Ie.head.copy(fontSize = 14.sp), color = textColor) }
            }
        }
    }
}

/* A drive pad: icon badge, optional walking light, label and sub line. It only reacts to
   clicks while enabled and is drawn dimmed otherwise. */
@Composable
private fun WalkButton(
    icon: ImageVector, label: String, sub: String,
    colours: Pair<Color, Color>, enabled: Boolean, modifier: Modifier = Modifier,
    dot: Color? = null, onClick: () -> Unit,
) {
    // A disabled pad passes a null handler, so taps do nothing while it is drawn in the well and
    // faint colours.
    GlassCard(
        modifier = modifier.height(112.dp),
        padding = 12.dp,
        onClick = if (enabled) onClick else null,
    ) {
        // The icon badge and the walking light share the top row.
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(
                        if (enabled) Brush.linearGradient(listOf(colours.first, colours.second))
                        else Brush.linearGradient(listOf(Ie.well, Ie.well)),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon, contentDescription = label, modifier = Modifier.size(22.dp),
                    tint = if (enabled) Color.White else Ie.faint,
                )
            }
            Spacer(Modifier.weight(1f))
            // The walking light is only drawn for sensor lanes.
            val lit by animateColorAsState(dot ?: Ie.well, label = "walkdot")
            // The dot is drawn only when the sub line ends in "sensor", as for Up and Down.
            if (sub.endsWith("sensor")) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(lit))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(label, style = Ie.head, color = if (enabled) Ie.text else Ie.faint)
        Text(sub, style = Ie.small.copy(fontSize = 11.sp), color = Ie.faint, maxLines = 1)
    }
}

// Tappable on/off tile: icon and status dot on top, label and "On"/"Off" below.
@Composable
private fun ToggleTile(
    icon: ImageVector, label: String, on: Boolean, modifier: Modifier, onChange: (Boolean) -> Unit,
) {
    // The background fades between the card colour and a light cyan tint as the reported state
    // changes.
    val bg by animateColorAsState(
        if (on) Ie.cyan.copy(alpha = 0.14f) else Ie.card, label = "tt"
    )
    // The press handler comes before the glass background and border, so the whole tile area is
    // pressable.
    Column(
        modifier
            .height(96.dp)
            .pressable(haptic = true) { onChange(!on) }
            .glass(22.dp, bg)
            .let {
                // Only the on state gets a cyan outline. Off returns the modifier unchanged.
                if (on) it.border(
                    1.dp, Ie.cyan.copy(alpha = 0.5f), RoundedCornerShape(22.dp)
                ) else it
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                icon, null, Modifier.size(22.dp),
                tint = if (on) Ie.cyan else Ie.dim
            )
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (on) Ie.green else Ie.well)
            )
        }
        Spacer(Modifier.weight(1f))
        Text(
            label,
            color = Ie.text,
            maxLines = 1,
            style = Ie.small.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            if (on) "On" else "Off",
            color = if (on) Ie.cyan else Ie.faint,
            style = Ie.small.copy(fontSize = 11.sp),
        )
    }
}

@Composable
private fun TuneCard(
    title: String,
    icon: ImageVector,
    value: Int,
    range: IntRange,
    fmt: (Int) -> String,
    warm: Boolean,
    onLive: ((Int) -> Unit)? = null,
    onCommit: (Int) -> Unit,
) {
    // The local echo starts at the reported value and follows the slider during a drag.
    var shown by remember { mutableIntStateOf(value) }
    // A new reported value overwrites the echo, so a commit confirmed by the controller replaces
    // the dragged number.
    LaunchedEffect(value) { shown = value }
    GlassCard(Modifier.fillMaxWidth().enter(4)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(icon, color = Ie.amber, tint = Ie.amber.copy(alpha = 0.16f), size = 36.dp, radius = 12.dp)
            Spacer(Modifier.width(12.dp))
            Text(title, style = Ie.head, color = Ie.text, modifier = Modifier.weight(1f))
            Text(fmt(shown), style = Ie.title, color = Ie.amberText)
        }
        Spacer(Modifier.height(14.dp))
        // On release the last echoed value is committed. The slider itself is given the reported
        // value, not the echo.
        IeSlider(value = value, min = range.first, max = range.last,
            warm = warm,
            onValueChange = { shown = it; onLive?.invoke(it) },
            onValueChangeFinished = { onCommit(shown) })
    }
}

@Composable
fun PrimaryB(text: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // When disabled no press handler is attached, and the button looks the same as when enabled.
    Box(
        Modifier.fillMaxWidth().height(54.dp).cushion(Ie.amber, shape)
            .then(if (enabled) Modifier.pressable(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = Ie.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun TuneRow(
    label: String,
    value: Int,
    range: IntRange,
    fmt: (Int) -> String,
    onLive: ((Int) -> Unit)? = null,   // streaming feedback while the drag is in flight (tuning)
    onCommit: (Int) -> Unit
) {
    // The shown value follows the slider directly and is reset whenever the incoming value changes.
    var shown by remember(label) { mutableIntStateOf(value) }
    // Resetting on a new value keeps the label in step with the controller after a commit. The
    // remember key is the label, so a different row starts fresh.
    LaunchedEffect(value) { shown = value }
    Column(Modifier.padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f))
            Text(fmt(shown), color = Ie.cyan, style = Ie.head.copy(fontSize = 15.sp))
        }
        Spacer(Modifier.height(10.dp))
        // Release commits the slider's final value and writes it into the echo first.
        IeSlider(value = value, min = range.first, max = range.last, onValueChange = { v -> shown = v; onLive?.invoke(v) },
            onValueChangeFinished = { v -> shown = v; onCommit(v) })
    }
}

@Composable
private fun HoldButton(label: String, modifier: Modifier, onFire: () -> Unit) {
    // The scope belongs to this composable, so any call still running is cancelled when the button
    // leaves composition.
    val scope = rememberCoroutineScope()
    // The gesture loop is installed once, with key Unit. rememberUpdatedState lets it call the
    // latest onFire without restarting the pointer input.
    val cb by rememberUpdatedState(onFire)
    var down by remember { mutableStateOf(false) }
    val bg by animateColorAsState(if (down) Ie.cyan.copy(alpha=0.22f) else Ie.card, label="hb")
    Box(modifier.height(52.dp)
        .glass(16.dp, bg)
        .pointerInput(Unit) {
            // Each press runs one cycle: mark as down, launch the callback, wait for release or
            // cancellation, then cancel the job and clear the pressed state.
            awaitEachGesture {
                awaitFirstDown()
                down = true
                val job = scope.launch { cb() }
                val up = waitForUpOrCancellation()
                down = false
                job.cancel()
                // A null result means the gesture was cancelled, so there is no up event to
                // consume.
                up?.consume()
            }
        },
        contentAlignment = Alignment.Center) {
        Text(label, color = Ie.text, style = Ie.head, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ModeChip(text: String, enabled: Boolean, active: Boolean, onClick: () -> Unit) {
    // Disabled wins over active for the fill, but the border still follows active alone.
    val bg = when { !enabled -> Ie.well; active -> Ie.cyan.copy(alpha=0.13f); else -> Color.Transparent }
    val border = if (active) Ie.cyan else Ie.line
    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bg)
        .border(BorderStroke(1.dp, border), RoundedCornerShape(8.dp))
        .clickable(enabled = enabled, onClick = onClick)
        .padding(vertical=12.dp, horizontal=8.dp),
        contentAlignment = Alignment.Center) {
        Text(text, color = if (enabled) (if (active) Ie.cyan else Ie.text) else Ie.dim,
             style = Ie.small, maxLines = 1)
    }
}

// A bottom sheet that lists the options, marks the selected one and reports a pick.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OptionSheet(
    title: String,
    options: List<Opt>,
    selected: Int,
    note: String? = null,
    onDismiss: () -> Unit,
    onPick: (Int) -> Unit,
) {
    // With more than eight options the sheet skips its half-open state and opens fully, and the
    // column scrolls for long lists.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Ie.cardHi,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = options.size > 8),
    ) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            Text(title, color = Ie.text, style = Ie.title)
            if (note != null) {
                Spacer(Modifier.height(4.dp))
                Text(note, color = Ie.dim, style = Ie.small)
            }
            Spacer(Modifier.height(10.dp))
            options.forEachIndexed { idx, o ->
                if (idx > 0) HorizontalDivider(color = Ie.line)
                val isSel = o.value == selected
                // Remembered per option, so each row keeps its tap lambda across recompositions.
                val onTap = remember(onPick, o) { { onPick(o.value) } }
                Row(
                    Modifier
                        .fillMaxWidth()
                        .pressable(onClick = onTap)
                        .padding(vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(o.label, color = if (isSel) Ie.cyan else Ie.text, style = Ie.text15)
                        if (o.hint != null) Text(o.hint, color = Ie.faint, style = Ie.small)
                    }
                    if (isSel) Icon(Ico.check, null, Modifier.size(20.dp), tint = Ie.cyan)
                }
            }
        }
    }
}

/** Number of stair lights lit; 0 when offline, or when "sb" is set without "pty" or "mm". */
fun stairLit(l: Live): Int {
    // Offline and plain standby both report 0. The standby test is the same one stairStatus uses.
    if (!l.online) return 0
    if (l.num("sb") == 1 && l.num("pty") != 1 && l.num("mm") != 1) return 0
    val mode = l.num("mode", 11)
    // Modes with steps count the "sm" mask, the others the "pm" mask
    val mask = if (SK.hasSteps(mode)) l.num("sm") else l.num("pm")
    // The lit count is the number of set bits in the mask. A mask of 0b1011 gives 3. Modes with
    // steps read "sm", and the others read "pm".
    return Integer.bitCount(mask)
}

/** Command keys of the step calibration. */
private object Cmd {
    /**
     * Cmd.calibrating is the same literal "cal" used directly by the other calibration functions.
     */
    const val calNew = "cal_start"
    const val calibrating = "cal"
}

/** A manual fill level in percent as the LED count the controller takes. */
private fun manualLeds(total: Int, pct: Int): String = (pct * total / 100f).roundToInt().toString()

/** A raised fill in [color] within [shape]. */
private fun Modifier.cushion(color: Color, shape: Shape): Modifier =
    shadow(6.dp, shape).clip(shape).background(color)

/** The stair values the live tiles read, from the controller's frame. */
fun stairView(l: Live) = StairView(
    l.num("mode", 11), l.num("sc", 24), l.num("it", 3), l.num("stp"), l.num("gp", 10),
    l.num("pl", 100), l.num("col", 3), l.num("cp", 2), l.num("sm"), l.num("smt"), l.num("smb"),
    l.num("pm"), l.num("pmt"), l.num("pmb"), l.num("pos"), l.num("lc"), l.num("top"), l.num("bot"),
    l.num("hf"), l.num("act"), l.num("ho", -1).toLong(), l.num("eo"), l.num("w"), l.num("pu"),
    l.num("pd"), l.num("wtd"), l.num("hs"),
)

/** The steps the stairs have: the calibrated table's count once saved, else the set count. */
fun stairStepCount(st: StairView): Int = if (st.stp > 0) st.stp else st.sc
