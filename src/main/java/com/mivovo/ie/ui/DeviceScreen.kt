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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.mivovo.ie.core.DeviceHub
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.foundation.border
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import com.mivovo.ie.core.HomeStore
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import kotlinx.coroutines.CoroutineScope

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
        display -> if (shown.isEmpty()) "Add what it should show" else shown.joinToString(" · ", transform = DeviceHeroShownName)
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
        Modifier.fillMaxWidth().enter(0),
        glow = if (isLit(l)) 1f else 0f,
        padding = 0.dp,
    ) {
        Box(Modifier.fillMaxWidth().height(height)) {
            DeviceArt(artKindOf(d.kind, d.model), levels, artOn(l),
                l.online, Modifier.fillMaxSize(),
                look = stairLook(l), strips = stripGlow(l))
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
                    PowerOrb(on, 76.dp, onClick = DevicePowerToggle(send, on))
                }
            }
        }
    }
}

// Draws single-line text and shrinks its font size until the text fits its width
// or the size drops to 14 or below; the text is only drawn once the size has settled.
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    color: Color,
) {
    // Keyed on text, so a new string restarts from the style's full size.
    var fontSize by remember(text) { mutableStateOf(style.fontSize) }
    // Hides the oversized intermediate layouts until fitting stops.
    var ready by remember(text) { mutableStateOf(false) }
    Text(
        text = text,
        color = color,
        softWrap = false,
        maxLines = 1,
        style = style.copy(fontSize = fontSize),
        onTextLayout = { layout ->
            when {
                !layout.didOverflowWidth -> ready = true
                // Each shrink triggers a new layout; 20 steps down to 18.4, 16.93, 15.57, 14.33,
                // then 13.18, where it stops.
                fontSize.value > 14f -> fontSize *= 0.92f
                else -> ready = true
            }
        },
        modifier = Modifier.drawWithContent { if (ready) drawContent() },
    )
}

@Composable
private fun DimmerPanel(
    device: SavedDevice, live: Live,
    send: (String, String) -> Unit,
    afterLevel: @Composable () -> Unit,
) {
    // If the device carries strips, surface a Channels/Strips switch; the
    // Strips tab shows the strip panel instead of the channels.
    if (stripsOf(live) != null) {
        var tab by rememberSaveable { mutableIntStateOf(0) }
        Segmented(listOf("Channels", "Strips"), tab) { tab = it }
        // Returning skips the channel grid entirely.
        if (tab == 1) { StripsPanel(device, live, send, afterLevel); return }
    }
    val caps = live.caps
    val power = caps.firstOrNull { it.key == "power" } as? Capability.Toggle
    val all = caps.firstOrNull { it.key == "all" } as? Capability.Level
    // Any level whose key starts with "c" counts as a channel.
    val chans = caps.filterIsInstance<Capability.Level>().filter { it.key.startsWith("c") }
    // A device without a power toggle counts as always on.
    val on = power == null || power.on
    // Plain remember, so stored levels are lost when the screen is recreated and restores fall
    // back to 100.
    var lastOn = remember { mutableStateMapOf<String, Int>() }
    var sheet by remember { mutableStateOf<Capability.Level?>(null) }

    all?.let { AllLevelCard(it, send) { k, v -> DeviceHub.sendLive(device.id, k, v) } }
    afterLevel()

    SectionTitle("Channels") {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    chans.chunked(4).forEachIndexed { row, group ->
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top) {
            group.forEachIndexed { col, c ->
                val label = device.labels[c.key] ?: c.label.replace("Channel ", "Ch ")
                BulbTile(
                    label,
                    c.value,
                    on,
                    Modifier.weight(1f).enter(row * 4 + col + 2),
                    onToggle = remember(c, on, send) {
                        {
                            // A lit channel stores its level and sends 0; otherwise the stored
                            // level is sent, or 100 if none. So 40 becomes 0, and the next tap
                            // sends 40. With power off, a tap always restores rather than zeroes.
                            if (c.value > 0 && on) {
                                lastOn[c.key] = c.value
                                send(c.key, "0")
                            } else send(c.key, (lastOn[c.key] ?: 100).toString())
                        }
                    },
                    onOpen = remember(c) { { sheet = c } },
                )
            }
            // Pads a short last row so tiles keep quarter width. Six channels give a second row of
            // two tiles and two spacers.
            repeat(4 - group.size) { Spacer(Modifier.weight(1f)) }
        }
    }

    // Re-find the sheet channel in the live caps so it tracks device
    // feedback (the selected c-level can be a stale copy captured at open).
    sheet?.let { sel ->
        val fresh = chans.firstOrNull { it.key == sel.key } ?: sel
        ChannelSheet(device, fresh, remember { { sheet = null } }, send)
    }
}

@Composable
fun AllLevelCard(
    all: Capability.Level,
    send: (String, String) -> Unit,
    /** Called while the slider moves. */
    live: (String, String) -> Unit = { _, _ -> },
) {
    // Local copy of the level so the % badge follows the slider at once.
    val shown = remember { mutableIntStateOf(all.value) }
    // Re-sync the local level whenever the state value changes from elsewhere; remember alone
    // would keep the first value.
    LaunchedEffect(all.value) { shown.intValue = all.value }         // follow state
    GlassCard(Modifier.fillMaxWidth().enter(1)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.dimmer, Ie.amber, Ie.amber.copy(alpha = .16f), 36.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Text("All channels", modifier = Modifier.weight(1f),
                color = Ie.text, style = Ie.head)
            Text("${shown.intValue}%", color = Ie.amberText, style = Ie.title)
        }
        Spacer(Modifier.height(14.dp))
        // The slider reads the state value, while the badge reads the local copy. Drag steps go to
        // live and the final value goes to send, both under "all" as the plain level.
        IeSlider(all.value, glow = true,
            onValueChange = AllLevelCardLiveChange(live, shown),
            onValueChangeFinished = AllLevelCardSendChange(send, shown))
        Spacer(Modifier.height(14.dp))
        // Presets: a label and its level
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // A preset is marked only on an exact match, so 45% marks none.
            listOf("Night" to 10, "Relax" to 30, "Half" to 50, "Full" to 100).forEach { (l, v) ->
                Preset(l, "$v%", Modifier.weight(1f), shown.intValue == v, AllLevelCardSendItem(v, send, shown))
            }
        }
    }
}

// Selectable preset tile: the value on top, its name below, amber-tinted when selected.
@Composable
private fun Preset(name: String, value: String, modifier: Modifier, selected: Boolean, onClick: () -> Unit) {
    // Padding comes last so the glass fill, border and press area all cover the padded tile. The
    // unselected border stays as a transparent stroke, so the chain is the same in both states.
    Column(modifier.pressable(bounce = true, onClick = onClick)
        .glass(16.dp, if (selected) Ie.amber.copy(.16f) else null)
        .border(1.dp, if (selected) Ie.amber.copy(.5f) else Color.Transparent, RoundedCornerShape(16.dp))
        .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = if (selected) Ie.amberText else Ie.text,
            style = Ie.head.copy(fontSize = 15.sp))
        // Only the value text turns amber; the name stays dim in both states.
        Text(name, color = Ie.dim, style = Ie.small)
    }
}

/** A channel of a device is named and driven from a bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ChannelSheet(
    device: SavedDevice,
    level: Capability.Level,
    onDismiss: () -> Unit,
    send: (key: String, value: String) -> Unit,
) {
    // Opens fully, skipping the half-expanded stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on level.key so that opening the sheet for another channel resets the draft. The name
    // starts from the saved label, or empty if none is saved.
    var name by remember(level.key) { mutableStateOf(device.labels[level.key].orEmpty()) }
    // The local level starts from the channel's current value and is reset together with the name.
    var value by remember(level.key) { mutableIntStateOf(level.value) }

    // Dismissing by swipe or outside tap saves the typed name just as Done does, so an edit is
    // kept either way.
    ModalBottomSheet(
        onDismissRequest = { HomeStore.setLabel(device.id, level.key, name); onDismiss() },
        sheetState = state,
        containerColor = Ie.cardHi,
    ) {
        Column(
            Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(level.label, style = Ie.label, color = Ie.faint)
            Row(verticalAlignment = Alignment.Bottom) {
                Text("$value", style = Ie.number, color = Ie.text)
                Text(
                    "%",
                    style = Ie.title,
                    color = Ie.dim,
                    modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
                )
                Spacer(Modifier.weight(1f))
                // Only exactly 0 reads Off. Any positive level reads On.
                Text(
                    if (value == 0) "Off" else "On",
                    style = Ie.head,
                    color = if (value > 0) Ie.amberText else Ie.dim,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
            }
            // The slider only changes the local value while it moves. The device gets one command
            // when onValueChangeFinished fires, e.g. key "c1" at 40 sends ("c1", "40").
            IeSlider(
                value = value,
                onValueChange = { value = it },
                onValueChangeFinished = { send(level.key, "$value") },
                showValue = true,
            )
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                textStyle = Ie.text15.copy(color = Ie.text),
                label = { Text("Name") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Ie.cyan,
                    unfocusedBorderColor = Ie.line,
                    cursorColor = Ie.cyan,
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            PulseButton("Done", onClick = { HomeStore.setLabel(device.id, level.key, name); onDismiss() })
        }
    }
}

/*
 * The generic panel: one card per capability, drawn with the controls its kind
 * calls for, followed by a card of read-only readings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GenericPanel(
    caps: List<Capability>,
    send: (String, String) -> Unit,
    live: ((String, String) -> Unit)? = null,
) {
    // One-tap action buttons up top.
    val actions = caps.filterIsInstance<Capability.Action>()
    // Actions carry no value and send an empty string.
    if (actions.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            actions.forEach { a ->
                SoftButton(a.label, Modifier.width(150.dp)) { send(a.key, "") }
            }
        }
    }
    // i counts every capability, including actions and readings drawn elsewhere, so the indices
    // passed to enter can skip numbers.
    caps.forEachIndexed { i, cap ->
        when (cap) {
            is Capability.Toggle -> GlassCard(Modifier.enter(i)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBubble(Ico.named(cap.icon),
                        if (cap.on) Ie.amber else Ie.dim,
                        if (cap.on) Ie.amber.copy(alpha = 0.18f) else Ie.well,
                        38.dp, 12.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(cap.label, color = Ie.text, style = Ie.head,
                        modifier = Modifier.weight(1f))
                    // checked follows cap.on only, so the switch stays put until an updated list
                    // arrives. The sent value is Boolean.toString, meaning "true" or "false".
                    Switch(
                        checked = cap.on,
                        onCheckedChange = { send(cap.key, it.toString()) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Ie.onAccent, checkedTrackColor = Ie.cyan),
                    )
                }
            }
            is Capability.Level -> GlassCard(Modifier.enter(i)) {
                // The readout is driven by a held local value, synced from the device
                // only when the incoming value changes.
                var held by remember(cap.key) { mutableIntStateOf(cap.value) }
                // Keyed on cap.value, so a new device value overwrites the held one, while a drag
                // that sends nothing back leaves the held value alone. The remember above is keyed
                // on cap.key, so another capability in the same slot starts from its own value.
                LaunchedEffect(cap.value) { held = cap.value }

                Row(verticalAlignment = Alignment.Top) {
                    Text(cap.label, color = Ie.text, style = Ie.head,
                        modifier = Modifier.weight(1f))
                    Text("$held${cap.unit}", color = Ie.dim, style = Ie.head)
                }
                Spacer(Modifier.height(10.dp))
                // The slider is given the device value, not held. The readout follows held, so it
                // can show the dragged value before the device confirms it.
                IeSlider(
                    value = cap.value,
                    min = cap.min,
                    max = cap.max,
                    onValueChange = {
                        held = it
                        // Live preview only where a live sender is given; the value is
                        // committed once on release.
                        live?.invoke(cap.key, it.toString())
                    },
                    onValueChangeFinished = {
                        held = it
                        send(cap.key, it.toString())
                    },
                )
            }
            is Capability.Choice -> GlassCard(Modifier.enter(i)) {
                Text(cap.label, color = Ie.text, style = Ie.head)
                Spacer(Modifier.height(10.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both selection and the sent value use the option index, not its label, so
                    // reordering options changes what a tap sends.
                    cap.options.forEachIndexed { idx, opt ->
                        Chip(opt, idx == cap.selected) { send(cap.key, idx.toString()) }
                    }
                }
            }
            is Capability.Colour -> GlassCard(Modifier.enter(i)) {
                Text(cap.label, color = Ie.text, style = Ie.head)
                Spacer(Modifier.height(10.dp))
                // One row: neutral whites then the vivid colours.
                SwatchRow(STRIP_WHITES.map { it.first } + STRIP_COLOURS.map { it.first },
                    cap.rgb) { send(cap.key, it.toString()) }
            }
            else -> {}
        }
    }
    val readings = caps.filterIsInstance<Capability.Reading>()
    if (readings.isNotEmpty()) {
        GlassCard {
            readings.forEach { InfoRow(it.label, it.value) }
        }
    }
    // This shows only for an empty list. A list holding only kinds the when ignores leaves the
    // panel blank.
    if (caps.isEmpty()) Text("This device has nothing to show yet.",
        color = Ie.dim, style = Ie.text15, textAlign = TextAlign.Center)
}

/** Bottom sheet with quick controls for one saved device; shows nothing if the device is unknown. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickSheet(id: String, onDismiss: () -> Unit, onOpen: () -> Unit) {
    val data by HomeStore.data.collectAsState()
    val liveMap by DeviceHub.live.collectAsState()
    // If no saved device has this id, the sheet composes nothing, but the two collections above
    // keep it recomposing, so it appears once the device exists.
    val dev: SavedDevice = data.devices.firstOrNull { it.id == id } ?: return
    // Until the hub reports this id, a default Live built from the saved host is used.
    val live = liveMap[id] ?: Live(host = dev.host)

    val scope = rememberCoroutineScope()
    var err by remember { mutableStateOf<String?>(null) }
    // Each send runs in the sheet's scope, so pending commands are cancelled when the sheet
    // leaves; failures land in err and show as a banner.
    val send: (String, String) -> Unit = { k, v -> scope.launch { sendCommand(id, k, v) { err = it } } }
    // Restarts when id changes.
    LaunchedEffect(id) { DeviceHub.watch(id) }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Ie.cardHi,
    ) {
        Column(
            Modifier
                .padding(horizontal = 18.dp)
                .padding(bottom = 28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(dev.name, color = Ie.text, style = Ie.title)
            DeviceHero(dev, live, 190.dp, send)
            err?.let { Banner(it, Tone.Bad) }

            val level = live.caps.firstOrNull { it.key == "all" } as? Capability.Level
            // Offline wins over every control layout.
            if (!live.online) {
                Text("Not on the Wi-Fi right now. Check its power.", color = Ie.dim, style = Ie.text15)
            } else if (Kind.of(dev.kind) == Kind.DIMMER && level != null) {
                // Keyed on id so recompositions reuse one dimmer sender per device.
                AllLevelCard(level, send, remember(id) { dimmerSender(id) })
            } else {
                GenericPanel(live.caps.filterNot { it.key == "power" }, send)
            }
            SoftButton("Open ${dev.name}", icon = Ico.chev, onClick = onOpen)
        }
    }
}

// Small state-reading and state-writing helpers used by the quick sheet, which
// read the home data and live device map and write a string into a mutable state.

private fun readHomeData(state: State<HomeStore.Data>): HomeStore.Data = state.value

/**
 * Reading value inside composition subscribes the caller to later map changes.
 */
private fun readLiveMap(state: State<Map<String, Live>>): Map<String, Live> = state.value

/**
 * Assigning value makes every reader of this state recompose with the new string.
 */
internal fun writeQuickSheetValue(state: MutableState<String>, value: String) {
    state.value = value
}

// ── The page of one device: its hero, the power control and the panel for its kind ──
@Composable
fun DeviceScreen(id: String, onBack: () -> Unit, onSchedules: () -> Unit, onSettings: () -> Unit) {
    val data by HomeStore.data.collectAsState()
    val liveMap by DeviceHub.live.collectAsState()
    // A device removed meanwhile draws nothing; the settings page leaves on its own.
    val dev = data.devices.firstOrNull { it.id == id } ?: return
    val live = liveMap[id] ?: Live(host = dev.host)
    val scope = rememberCoroutineScope()
    val err = remember { mutableStateOf<String?>(null) }
    val send: (String, String) -> Unit = { k, v -> scope.launch { sendDeviceCommand(id, k, v, err) } }
    LaunchedEffect(id) { DeviceHub.watch(id) }
    DisposableEffect(id) { DeviceHub.shown(id, true); DeviceShownEffect(dev) }
    val room = data.rooms.firstOrNull { it.id == dev.roomId }?.name

    Page(dev.name, onBack, room, actions = {
        CircleAction(Ico.gear, "Device settings", onClick = onSettings)
    }) {
        DeviceHero(dev, live, 260.dp, send)
        AnimatedVisibility(err.value != null || live.error != null) { DeviceScreenErrorBanner(live, err) }
        when {
            !live.online -> Banner(if (live.checked) "Not on this Wi-Fi right now. Check its power."
                else "Looking for it on this Wi-Fi…", if (live.checked) Tone.Bad else Tone.Info)
            Kind.of(dev.kind) == Kind.STAIR -> StairPanel(dev, live, send, onSchedules)
            Kind.of(dev.kind) == Kind.DIMMER ->
                DimmerPanel(dev, live, send) { DeviceScheduleSection(dev, live, onSchedules) }
            Kind.of(dev.kind) == Kind.DISPLAY -> DisplayPanel(dev, live)
            else -> {
                GenericPanel(live.caps.filterNot { it.key == "power" }, send, remember(id) { dimmerSender(id) })
                DeviceScheduleSection(dev, live, onSchedules)
            }
        }
    }
}

/** Sends one command to a device and hands its error (null when it went through) to [onErr]. */
suspend fun sendCommand(id: String, k: String, v: String, onErr: (String?) -> Unit) {
    onErr(DeviceHub.send(id, k, v))
}

/** The sender for drags: each value goes straight to the device over the live channel. */
fun dimmerSender(id: String): (String, String) -> Unit = QuickSheetSender(id)

/** The big round power control: lit with the pulse brush when on, a dark disc when off. */
@Composable
fun PowerOrb(on: Boolean, size: Dp, onClick: () -> Unit) {
    val glow by animateFloatAsState(if (on) 1f else 0f, label = "orb")
    Box(
        Modifier.size(size).pressable(haptic = true, onClick = onClick)
            .shadow(16.dp * glow, CircleShape, ambientColor = Ie.cyan, spotColor = Ie.cyan)
            .clip(CircleShape)
            .then(if (on) Modifier.background(Ie.pulse)
                else Modifier.background(Color(0xCC1A2233)).border(1.dp, Color(0x33FFFFFF), CircleShape)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Ico.power, if (on) "Switch off" else "Switch on", Modifier.size(size * 0.4f),
            tint = if (on) Ie.onAccent else Color(0xFFB8C2D6))
    }
}

/** One channel: a bulb lit by its level; a tap toggles it, a long press opens its sheet. */
@Composable
fun BulbTile(label: String, level: Int, on: Boolean, modifier: Modifier, onToggle: () -> Unit, onOpen: () -> Unit) {
    val lit = on && level > 0
    GlassCard(modifier, padding = 12.dp, glow = if (lit) level / 200f else 0f, onClick = onToggle, onLong = onOpen) {
        Box(Modifier.size(30.dp).drawBehind(DeviceHeroCircles(if (lit) Ie.amber.copy(alpha = 0.3f + level / 150f) else Ie.well)),
            contentAlignment = Alignment.Center) {
            Icon(Ico.bulb, null, Modifier.size(16.dp), tint = if (lit) Ie.onAccent else Ie.faint)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Ie.text, style = Ie.small, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(if (lit) "$level%" else "Off", color = if (lit) Ie.amberText else Ie.faint, style = Ie.small)
    }
}

/** The stair's hero: the stairs as they are lit, the status, the link and the standby control. */
@Composable
fun StairHero(l: Live, big: Boolean, send: (String, String) -> Unit) {
    val (headline, sub) = stairStatus(l)
    // Standby ("sb" 1) is the stair's off; the hub turns a power command into it.
    val on = l.num("sb") != 1
    GlassCard(Modifier.fillMaxWidth().enter(0), glow = if (stairLit(l) > 0) 1f else 0f, padding = 0.dp) {
        Box(Modifier.fillMaxWidth().height(if (big) 260.dp else 190.dp)) {
            DeviceArt(ArtKind.STAIR, artLevels(l), artOn(l), l.online, Modifier.fillMaxSize(), look = stairLook(l))
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(0.45f to Color.Transparent, 1f to Color(0xD9070A11))))
            Row(Modifier.align(Alignment.TopStart).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                LiveDot(l.online, 7.dp, true, l.checked)
                Spacer(Modifier.width(6.dp))
                LinkBadge(l, Modifier)
            }
            Column(Modifier.align(Alignment.BottomStart).padding(18.dp)
                .padding(end = if (l.online) 90.dp else 0.dp)) {
                FitText(headline, Ie.hero.copy(fontSize = 30.sp), Color(0xFFF4F6FA))
                Text(sub, style = Ie.small, color = Color(0xFFB8C2D6), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (l.online) {
                Box(Modifier.align(Alignment.BottomEnd).padding(14.dp)) {
                    PowerOrb(on, if (big) 76.dp else 60.dp, onClick = DevicePowerToggle(send, on))
                }
            }
        }
    }
}

// ── A display's list: what it shows, in which order; add, reorder and take off ──
@Composable
private fun DisplayPanel(device: SavedDevice, live: Live) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf<String?>(null) }
    val msg = remember { mutableStateOf<Pair<String, Tone>?>(null) }
    val removing = remember { mutableStateOf<Displays.Shown?>(null) }
    var adding by remember { mutableStateOf(false) }
    val shown = Displays.shown(live)
    val ids = shown.map { it.id }

    msg.value?.let { (text, tone) -> Banner(text, tone) }
    busy.value?.let { Banner(it, Tone.Info) }
    SectionTitle("On this display") {
        Text("${shown.size} of ${Displays.capacity(live)}", color = Ie.faint, style = Ie.small)
    }
    if (shown.isEmpty()) EmptyState(Ico.devices, "Nothing on it yet", "Choose the devices it should show.")
    shown.forEachIndexed { i, s ->
        GlassCard(Modifier.fillMaxWidth().enter(i + 1), padding = 12.dp) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(s.name, color = Ie.text, style = Ie.head, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(Displays.link(s.status).words, color = Ie.dim, style = Ie.small)
                }
                // Moving one up or down sends the whole new order.
                if (i > 0) CircleAction(Ico.arrowUp, "Move up", size = 36.dp) {
                    val order = ids.toMutableList().apply { add(i - 1, removeAt(i)) }
                    runDisplayTask(scope, busy, msg, "Moving ${s.name}…") { reorderDevices(device, order) }
                }
                if (i < shown.size - 1) CircleAction(Ico.arrowDown, "Move down", size = 36.dp) {
                    val order = ids.toMutableList().apply { add(i + 1, removeAt(i)) }
                    runDisplayTask(scope, busy, msg, "Moving ${s.name}…") { reorderDevices(device, order) }
                }
                CircleAction(Ico.trash, "Take off", size = 36.dp) { removing.value = s }
            }
        }
    }
    if (shown.size < Displays.capacity(live)) SoftButton("Add devices", icon = Ico.plus) { adding = true }

    removing.value?.let { s ->
        AlertDialog(
            onDismissRequest = clearRemovingAction(removing),
            confirmButton = { TextButton(onClick = takeOffAction(s, removing, device, scope, busy, msg)) { Text("Take off") } },
            dismissButton = { TextButton(onClick = clearRemovingAction(removing)) { Text("Cancel") } },
            title = { Text("Take ${s.name} off?") },
            text = { Text("The display stops showing it, and its access on the device is dropped.") },
        )
    }
    if (adding) {
        // Displays cannot show one another; those already shown are left out.
        val choices = HomeStore.data.value.devices.filter { !Displays.isDisplay(it) && it.id !in ids }
        AlertDialog(
            onDismissRequest = { adding = false },
            confirmButton = { TextButton({ adding = false }) { Text("Close") } },
            title = { Text("Show on ${device.name}") },
            text = {
                Column {
                    if (choices.isEmpty()) Text("Every device is on it already.", color = Ie.dim, style = Ie.small)
                    choices.forEach { d ->
                        InfoRow(d.name, Kind.of(d.kind).label, onClick = {
                            adding = false
                            runDisplayTask(scope, busy, msg, "Adding ${d.name}…") { addDevices(listOf(d.id), device, busy, msg) }
                        })
                    }
                }
            },
        )
    }
}

/** Runs one change of a display in [scope] with [text] as the busy line; an error lands in [msg]. */
internal fun runDisplayTask(scope: CoroutineScope, busy: MutableState<String?>, msg: MutableState<Pair<String, Tone>?>,
                            text: String, task: suspend () -> String?) {
    busy.value = text
    msg.value = null
    scope.launch {
        val err = task()
        busy.value = null
        if (err != null) msg.value = err to Tone.Bad
    }
}
