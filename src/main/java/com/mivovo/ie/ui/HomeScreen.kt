package com.mivovo.ie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.Cloud
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Scene
import com.mivovo.ie.core.Scenes
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Updates
import com.mivovo.ie.net.Ie1

import java.util.Calendar

import kotlinx.coroutines.launch

/** How much newer than the capabilities a frame must be before its power
 *  reading is shown instead of theirs. */
const val FRAME_GRACE_MS = 2_000L


/** The glyph that stands for a kind of device. */
fun kindIcon(kind: String): ImageVector = when (Kind.of(kind)) {
    Kind.STAIR -> Ico.stair
    Kind.DIMMER -> Ico.dimmer
    Kind.RELAY -> Ico.switches
    Kind.DISPLAY -> Ico.knob
    Kind.OTHER -> Ico.chip
}

/** Level keys that are strip settings rather than outputs; they never count as lit. */
private val STRIP_SETTING = Regex("s\\d+[a-z]+\\d*")

/** The device's "power" toggle, or null when it has none. */
fun powerOf(l: Live): Capability.Toggle? =
    l.caps.firstOrNull { it is Capability.Toggle && it.key == "power" } as? Capability.Toggle

/**
 * The power toggle the card shows. Stair and dimmer frames carry their own
 * power reading; it wins over the capability when the device is reached over
 * the cloud, when there is no power capability, or when the frame is newer
 * than the capabilities by more than [FRAME_GRACE_MS].
 */
fun cardPower(d: SavedDevice, l: Live): Capability.Toggle? {
    val cap = powerOf(l)
    val f = l.frame
    val live = when (Kind.of(d.kind)) {
        // A stair frame reports power on when "sb" is 0. A frame without "sb" gives null, which
        // leaves the capability in charge.
        Kind.STAIR -> f?.takeIf { it.has("sb") }?.let { it.optInt("sb") == 0 }
        // A dimmer frame reports power on when "p" is 1. A frame without "p" gives null, which
        // leaves the capability in charge.
        Kind.DIMMER -> f?.takeIf { it.has("p") }?.let { it.optInt("p") == 1 }
        else -> null
    }
    // Example: capsAt 10_000 and frameAt 12_500 differ by 2_500 ms, which is more than 2_000, so
    // the frame wins. With frameAt 11_500 the capability still wins.
    val lit = l.frameAt > l.capsAt + FRAME_GRACE_MS
    return if (live != null && (l.viaCloud || cap == null || lit)) {
        // The capability's label is kept when there is one, so only the on state comes from the
        // frame.
        Capability.Toggle("power", cap?.label ?: "Power", live)
    } else cap
}

/** Whether the card should look on. A showable display always counts as on. */
fun cardOn(d: SavedDevice, l: Live): Boolean {
    // A device that cannot be shown always looks off, whatever its power reading.
    if (!l.showable) return false
    if (Kind.of(d.kind) == Kind.DISPLAY) return true
    return cardPower(d, l)?.on ?: false
}

/** Whether anything on the device is actually lit, not merely online. */
fun isLit(l: Live): Boolean {
    // "devs" is checked before "sc", so a device carrying both never counts as lit.
    if (l.extra?.has("devs") == true) return false
    // stairLit counts even when the device is offline; "pty" only counts while online.
    if (l.extra?.has("sc") == true) return stairLit(l) > 0 || (l.online && l.num("pty") == 1)
    if (!l.online) return false
    // An off power toggle hides every output. With no power toggle, the outputs alone decide.
    powerOf(l)?.let { if (!it.on) return false }
    return l.caps.any { litCap(it) }
}

/** How many outputs are lit. 0 when it is not lit. */
fun litOutputs(l: Live): Int {
    if (l.extra?.has("devs") == true) return 0
    if (l.extra?.has("sc") == true) return stairLit(l)
    if (!l.online) return 0
    powerOf(l)?.let { if (!it.on) return 0 }
    return l.caps.count { litCap(it) }
}

private fun litCap(c: Capability): Boolean = when (c) {
    is Capability.Level ->
        c.key != "all" && !STRIP_SETTING.matches(c.key) && c.value > 0
    is Capability.Toggle -> c.key != "power" && c.on
    else -> false
}

/** The status line under a card's name. */
fun summary(d: SavedDevice, l: Live): String {
    if (!l.showable) return if (l.checked) "Offline" else "Connecting…"
    if (Kind.of(d.kind) == Kind.DISPLAY) return "Online" // not a light: never say On or Off
    // Null here means there is no power toggle, neither from the capabilities nor from a frame.
    return when (cardPower(d, l)?.on) {
        true -> "On"
        false -> "Off"
        null -> "Online" // no power toggle
    }
}

/** The one-line status for a device's detail page. */
fun detailSummary(d: SavedDevice, l: Live): String {
    if (!l.showable) return if (l.checked) "Offline" else "Connecting…"
    // A device that is showable but has no capabilities yet still reads as connecting.
    if (l.caps.isEmpty()) return "Connecting…"
    val p = powerOf(l)
    return when (Kind.of(d.kind)) {
        Kind.STAIR -> stairStatus(l).first
        // Only channel levels (keys starting with "c") count as outputs.
        Kind.DIMMER -> {
            val ch = l.caps.filterIsInstance<Capability.Level>().filter { it.key.startsWith("c") }
            val lit = ch.count { it.value > 0 }
            val strips = stripGlow(l).count { it != null }
            val of = if (strips == 1) "1 strip" else "$strips strips"
            when {
                // Power off is checked first, so an off dimmer says "Off" whatever its levels are.
                p != null && !p.on -> "Off"
                lit == 0 && strips > 0 -> "$of on"
                lit == 0 -> "All at 0%"
                // Example: 2 of 4 channels above 0 and one strip glowing gives "2 of 4 · 1 strip".
                strips > 0 -> "$lit of ${ch.size} · $of"
                else -> "$lit of ${ch.size} on"
            }
        }
        Kind.RELAY -> {
            // A relay with no outputs other than power reads "0 of 0 on".
            val outs = l.caps.filterIsInstance<Capability.Toggle>().filter { it.key != "power" }
            "${outs.count { it.on }} of ${outs.size} on"
        }
        Kind.DISPLAY -> {
            val n = Displays.shown(l).size
            when {
                n == 0 -> "Nothing on it yet"
                n == 1 -> "Shows 1 device"
                else -> "Shows $n devices"
            }
        }
        else -> p?.let { if (it.on) "On" else "Off" } ?: "Online"
    }
}

/** A greeting for the current time of day. */
fun greeting(): String {
    // This uses the device's default time zone. Hours 22 to 4 fall through to "Good night".
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when (hour) {
        in 5..11 -> "Good morning"
        in 12..16 -> "Good afternoon"
        in 17..21 -> "Good evening"
        else -> "Good night"
    }
}

@Composable
fun HomeScreen(
    onAdd: () -> Unit,
    onOpen: (String) -> Unit,
    onNewScene: () -> Unit,
) {
    val homeState = HomeStore.data.collectAsState()
    val home by homeState
    val live by DeviceHub.live.collectAsState()
    val strangersState = DeviceHub.strangers.collectAsState()
    val strangers by strangersState
    val runsState = Scenes.runs.collectAsState()
    // Read so that a catalog change recomposes the screen.
    Updates.catalog.collectAsState().value
    // The room filter survives configuration changes.
    val roomState = rememberSaveable(init = HomeScreenRoomState)
    var room by roomState
    // Id of the device whose quick sheet is open.
    var quick by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val shareState = Sharing.state.collectAsState()
    val share by shareState
    val notice by Cloud.notice.collectAsState()
    val member = share.me == Sharing.Role.MEMBER

    val btAsk = rememberBluetoothAsk()

    // The device's live state, or an empty one while nothing has been heard.
    fun lv(d: SavedDevice): Live = live[d.id] ?: Live()

    // Lowercasing makes the order ignore case, so "apple" and "Apple" sort together.
    val shown = home.devices.filter { room == null || it.roomId == room }
        .sortedBy { it.name.lowercase() }
    // The online and lit counts cover every device in the home, not only the chosen room.
    val online = home.devices.count { lv(it).online }
    val lit = home.devices.count {
        // Displays are left out because cardOn treats every showable display as on, which would
        // inflate the count.
        artKindOf(it.kind, it.model) != ArtKind.DISPLAY && cardOn(it, lv(it))
    }
    // Groups only make sense when the home is showing everything.
    val sections = if (room != null) listOf<Pair<String?, List<SavedDevice>>>(null to shown)
    else {
        // Shared devices never appear under a room, even when their roomId matches one.
        val rooms = home.rooms.map { r -> r.name to shown.filter { it.share == null && it.roomId == r.id } }
        // This catches devices whose roomId matches no room, including a null roomId.
        val unassigned = "Other" to shown.filter { it.share == null && home.rooms.none { r -> r.id == it.roomId } }
        val shared = "Shared with me" to shown.filter { it.share != null }
        (rooms + unassigned + shared).filter { it.second.isNotEmpty() }
    }

    // One grid, with the header rows as full-width items inside it.
    LazyVerticalGrid(
        columns = DeviceColumns,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 110.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) {
            homeHeader(lit, online, member, onAdd, homeState)
        }
        // The scene row only appears once there are devices.
        if (home.devices.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { HomeScreenActionRow(onNewScene, runsState, homeState) }
        }
        item(span = HomeScreenFullSpan, content = HomeScreenRunBanner(runsState, homeState))
        notice?.let { n ->
            item(span = HomeScreenFullSpanCards, content = HomeScreenCardItem(n))
        }
        if (share.waiting > 0) {
            item(span = HomeScreenFullSpanTail, content = HomeScreenShareBanner(shareState))
        }
        // Shown while Bluetooth has something to ask.
        if (home.devices.isNotEmpty() && btAsk.text != null) {
            item(span = { GridItemSpan(maxLineSpan) }) { BluetoothAskCard(btAsk) }
        }
        // Devices that answer but are not in the home yet.
        if (strangers.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { StrangersBanner(strangersState)(this) }
        }
        // With no devices there is nothing for a room to narrow.
        if (home.devices.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { RoomChipsItem(roomState, homeState)(this) }
        }

        if (home.devices.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { EmptyDevicesItem(member, onAdd)(this) }
        } else if (shown.isEmpty()) {
            // Nothing in the chosen room.
            item(span = { GridItemSpan(maxLineSpan) }) { shownEmptyNote() }
        }
        // Each card gets its own reveal position, counted across all sections.
        var i = 3
        for ((name, devices) in sections) {
            if (name != null) {
                // The "room-" prefix keeps header keys apart from card keys, which are bare device
                // ids.
                item(key = "room-$i-$name", span = { GridItemSpan(maxLineSpan) }) {
                    HomeScreenSectionContent(name, devices)
                }
            }
            for (d in devices) {
                val index = i++
                item(key = d.id) {
                    ItemFade(index) {
                        DeviceCard(d, lv(d), Updates.available(d, lv(d).fw) != null, Modifier, {
                            // A tap on an own device opens the quick sheet, while a shared device
                            // goes straight to its page. A long press always opens the page.
                            if (d.share == null) quick = d.id else onOpen(d.id)
                        }, { onOpen(d.id) }) { p ->
                            scope.launch {
                                // runCatching swallows a thrown write. The device is refreshed
                                // only when the write reports success (no error). Power takes the
                                // opposite of its current state.
                                runCatching { DeviceHub.send(d.id, p.key, if (p.on) "0" else "1") }
                                    .onSuccess { err -> if (err == null) DeviceHub.refresh(d.id) }
                            }
                        }
                    }
                }
            }
        }
    }
    // onOpen clears the sheet before navigating, so the sheet does not linger over the detail
    // page.
    quick?.let { id ->
        QuickSheet(id, onDismiss = { quick = null }, onOpen = {
            quick = null; onOpen(id)
        })
    }
}

/** Three glass gauges: devices on, devices online, and a third figure the caller supplies. */
@Composable
fun HomePulse(lit: Int, litShare: Float, online: Int, total: Int, third: Pair<String, String>, thirdShare: Float) {
    Row(
        Modifier.fillMaxWidth().glass(22.dp).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The three numbers share one surface, so they share a size too.
        Gauge(Ico.bulb, "$lit", if (lit == 1) "device on" else "devices on", litShare, Ie.amber, Modifier.weight(1f))
        Box(Modifier.width(1.dp).height(30.dp).background(Ie.faint.copy(0.25f)))
        // With no devices, the share is 0 rather than 0/0, which would be NaN.
        Gauge(Ico.wifi, "$online/$total", "online", if (total == 0) 0f else online.toFloat() / total, Ie.green, Modifier.weight(1f).padding(start = 12.dp))
        Box(Modifier.width(1.dp).height(30.dp).background(Ie.faint.copy(0.25f)))
        Gauge(Ico.home, third.first, third.second, thirdShare, Ie.cyan, Modifier.weight(1f).padding(start = 12.dp))
    }
}

@Composable
private fun Gauge(icon: ImageVector, value: String, label: String, share: Float, color: Color, modifier: Modifier) {
    // The share is clamped to 0..1 so the arc never exceeds a full ring. Changes ease in over 700
    // ms.
    val f by animateFloatAsState(share.coerceIn(0f, 1f), tween(700, easing = FastOutSlowInEasing), label = "gauge")
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        Box(Modifier.size(34.dp).drawBehind {
            // The radius leaves room for the stroke. In a 34dp box with a 3dp stroke, r is 17 − 3
            // = 14dp, so the stroke's outer edge sits at 15.5dp, inside the box.
            val sw = 3.dp.toPx(); val r = size.minDimension / 2f - sw; val topLeft = Offset(center.x - r, center.y - r)
            drawCircle(Ie.faint.copy(0.22f), r, center, style = Stroke(sw))
            // At zero there is no glow and no arc, and the icon falls back to the faint tint.
            if (f > 0f) {
                // The glow fades in with the share. Its 1.6 × r radius (about 22dp) reaches beyond
                // the 34dp box.
                drawCircle(Brush.radialGradient(listOf(color.copy(0.22f * f), Color.Transparent), center, r * 1.6f), r * 1.6f, center)
                // The arc starts at the top (−90°) and sweeps clockwise. A share of 0.5 draws half
                // a ring.
                drawArc(color, -90f, 360f * f, false, topLeft, Size(2 * r, 2 * r), style = Stroke(sw, cap = StrokeCap.Round))
            }
        }, contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(14.dp), tint = if (f > 0f) color else Ie.faint) }
        Spacer(Modifier.width(8.dp))
        Column {
            Text(value, style = Ie.head.copy(fontSize = 15.sp), color = Ie.text, maxLines = 1)
            Text(label, style = Ie.small.copy(fontSize = 11.sp), color = Ie.dim, maxLines = 1)
        }
    }
}

@Composable
fun DeviceCard(d: SavedDevice, l: Live, update: Boolean, modifier: Modifier, onClick: () -> Unit, onLong: () -> Unit, onPower: (Capability.Toggle) -> Unit) {
    val power = cardPower(d, l)
    // Displays never glow or show amber text, even though cardOn counts a showable display as on.
    val lit = if (Kind.of(d.kind) == Kind.DISPLAY) false else cardOn(d, l)
    // Mount registers the card with DeviceHub; dispose unregisters it.
    DisposableEffect(d.id) { DeviceHub.shown(d.id, true); onDispose { DeviceHub.shown(d.id, false) } }

    GlassCard(modifier.fillMaxWidth(), glow = if (lit) 1f else 0f, padding = 0.dp, onClick = onClick, onLong = onLong) {
        Box(Modifier.fillMaxWidth().height(100.dp).padding(6.dp).clip(RoundedCornerShape(19.dp))) {
            CardPicture(d, l, Modifier.fillMaxSize())
            if (update) {
                Box(Modifier.align(Alignment.TopEnd).padding(9.dp).size(10.dp).clip(CircleShape).background(Ie.cyan))
            }
            // A power reading can come from a frame while the device is offline, so the button
            // also waits for online.
            if (power != null && l.online) {
                Box(Modifier.align(Alignment.BottomEnd).padding(7.dp)) {
                    MiniPower(power.on) { onPower(power) }
                }
            }
        }
        Column(Modifier.padding(start = 14.dp, top = 6.dp, end = 12.dp, bottom = 14.dp)) {
            Text(d.name, color = Ie.text, style = Ie.head, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            // The Bluetooth glyph marks a card that is answered over Bluetooth.
            Row(verticalAlignment = Alignment.CenterVertically) {
                LiveDot(l.online, 7.dp, checked = l.checked)
                Spacer(Modifier.width(2.dp))
                if (l.online && l.viaBluetooth) {
                    Icon(Ico.bluetooth, "On Bluetooth", Modifier.size(13.dp), tint = Ie.cyan)
                    Spacer(Modifier.width(3.dp))
                }
                Text(summary(d, l), style = Ie.small, color = if (lit) Ie.amberText else Ie.dim, maxLines = 1)
            }
        }
    }
}

/** Round power button on a device card: filled with the pulse brush when on,
 *  a bordered translucent disc when off. */
@Composable
private fun MiniPower(on: Boolean, onClick: () -> Unit) {
    val offStroke = animateColorAsState(if (on) Color.Transparent else Color(0xCC1A2233), label = "mp")
    Box(
        Modifier.size(36.dp).pressable(haptic = true, onClick = onClick).clip(CircleShape)
            .then(
                if (on) Modifier.background(Ie.pulse)
                else Modifier.background(offStroke.value)
                    .border(1.dp, Color(0x33FFFFFF), CircleShape)
            ),
        contentAlignment = Alignment.Center,
    ) { Icon(Ico.power, if (on) "Switch off" else "Switch on", Modifier.size(16.dp),
        tint = if (on) Ie.onAccent else Color(0xFFB8C2D6)) }
}

/** Shown when the chosen room holds no devices. */
@Composable
private fun shownEmptyNote() {
    Text("No devices in this room yet.", color = Ie.dim, style = Ie.text15, modifier = Modifier.padding(vertical = 20.dp))
}

/**
 * A home-wide control pill: a glyph on a [fg]-to-[bg] bubble and a label. While its [run] is
 * going, the label shows the steps done and taps are ignored.
 */
@Composable
fun ActionPill(icon: ImageVector, label: String, fg: Color, bg: Color, run: Scenes.Run?, onClick: () -> Unit) {
    val going = run as? Scenes.Run.Going
    Row(
        Modifier.glass(22.dp).pressable(enabled = going == null, haptic = true, onClick = onClick)
            .padding(start = 6.dp, end = 14.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(30.dp).clip(CircleShape)
                .background(Brush.linearGradient(listOf(fg.copy(alpha = .28f), bg.copy(alpha = .16f)))),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(15.dp), tint = fg) }
        Spacer(Modifier.width(8.dp))
        Text(if (going != null) "$label ${going.done}/${going.total}" else label, style = Ie.small, color = Ie.text, maxLines = 1)
    }
}

/** One banner for each run that just ended with devices that did not take their step. */
@Composable
fun RunBanner(runs: Map<String, Scenes.Run>, scenes: List<Scene>) {
    val ended = runs.values.filterIsInstance<Scenes.Run.Finished>().filter { it.failed.isNotEmpty() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (r in ended) {
            val name = when (r.id) {
                Scenes.ALL_OFF -> "All off"
                Scenes.ALL_ON -> "All on"
                else -> scenes.firstOrNull { it.id == r.id }?.name ?: "Scene"
            }
            Banner("$name: ${r.ok} of ${r.total} done. ${r.failed.joinToString("; ")}", Tone.Warm)
        }
    }
}
