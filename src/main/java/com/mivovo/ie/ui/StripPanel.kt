/*
 * Builds the LED-strip screen of a dimmer from the live status: each strip's state comes from the
 * px array in the status extras. It then draws one card per strip, or one shared card when they
 * are linked, plus animated previews, a colour picker sheet and a wiring sheet. Strip commands go
 * out through a send callback with keys made of the strip number and a one-letter suffix (s1e,
 * s2c, s3n…); the brightness and speed drag helpers also get a second sender that goes through
 * DeviceHub.sendLive. Local slider values are seeded from the reported state and re-seeded
 * whenever the device reports a new value. One frame clock per panel drives every preview and
 * effect tile, and StripFx supplies the rendering, rates, gamma and names; strip names live in
 * HomeStore labels.
 */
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.DeviceHub
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Icon
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableFloatStateOf
import kotlin.math.max
import kotlin.math.min
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import com.mivovo.ie.core.HomeStore

// LED strips panel.

/** Strip types that can be selected. */
private val STRIP_TYPES = listOf(
    Opt(1, "WS2811 / WS2812B", "12 V WS2811 (one IC drives three LEDs) or 5 V WS2812B"),
    Opt(2, "TM1834 RGBW", "Four-channel strips with a white LED"),
    Opt(3, "MT16703", "WS2811-compatible 12 V strips"),
    Opt(4, "WS2815", "12 V with a backup data line"),
)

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

/**
 * Looks the value up among the named whites first, then the twelve colours, and falls back to
 * upper-case hex with a leading #, so an unnamed 0x123456 gives "#123456". Only an exact match of
 * the whole int counts as named.
 */
fun colourName(rgb: Int): String =
    (STRIP_WHITES + STRIP_COLOURS).firstOrNull { it.first == rgb }?.second
        ?: "#%06X".format(rgb)

/**
 * Masks off everything above the low 24 bits, so an opaque ARGB int such as 0xFF123456 becomes
 * "123456"; this six-digit form is what the colour commands carry.
 */
fun hex6(rgb: Int): String = "%06X".format(rgb and 0xFFFFFF)

/**
 * Forces the alpha byte to full; strip colours are kept as plain 0xRRGGBB, which Compose would
 * otherwise draw fully transparent.
 */
private fun composeColour(rgb: Int): Color =
    Color(0xFF000000.toInt() or rgb)

/**
 * Index 0 reads the label "s1" and falls back to "Strip D1"; names typed in the wiring sheet are
 * stored under the same key.
 */
fun stripName(d: SavedDevice, i: Int): String = d.labels["s${i + 1}"] ?: "Strip D${i + 1}"
/**
 * Returns null when the status carries no px array, which StripsPanel treats as firmware without
 * strip controls; otherwise one entry per array element, in terminal order.
 */
fun stripsOf(l: Live): List<StripState>? {
    val arr = l.extra?.optJSONArray("px") ?: return null
    return List(arr.length()) { i ->
        val o = arr.optJSONObject(i)
        // optString gives an empty string for a missing field, which toIntOrNull rejects, so a
        // missing or non-hex colour falls back to the default; the text is parsed as base-16
        // without a leading #.
        val colourA = o?.optString("c")?.toIntOrNull(16) ?: 0xFFB46B
        val colourB = o?.optString("c2")?.toIntOrNull(16) ?: 0x2040FF
        // Fields are passed positionally in the order on, b, e, v, c, c2, n, t, o, r, and the same
        // letters are the command suffixes sent elsewhere in this file (e effect, c and c2
        // colours, n length, t type, o order, r reverse). A null element still yields a strip:
        // off, not reversed, every other value at its default.
        StripState(o != null && o.optInt("on") == 1, o?.optInt("b", 80) ?: 80,
            o?.optInt("e") ?: 0, o?.optInt("v", 40) ?: 40, colourA, colourB,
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
    // A status without strips gives no tiles at all.
    val ss = stripsOf(l) ?: return emptyList()
    val power = l.caps.firstOrNull { it.key == "power" } as? Capability.Toggle
    // Only an explicit power toggle that is off darkens everything; a device without a power
    // capability falls through to the per-strip checks. One null per strip is kept so indices
    // still line up with the tiles.
    if (power != null && !power.on) return ss.map { null }
    val linked = stripsLinked(l)
    return ss.indices.map { i ->
        // Linked: the first strip's state drives every strip's tile.
        val s = if (linked) ss[0] else ss[i]
        // The colour-A test runs before the fixed cases, so an effect numbered 8, 9 or 10 that
        // also used colour A would glow in colour A, not its fixed colour.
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
    // Survives recomposition; only code that reads the value is invalidated on each frame write.
    val clock = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, the loop starts once when this enters composition and is cancelled when it
    // leaves; time is counted from the first frame, so it starts at zero.
    LaunchedEffect(Unit) {
        val t0 = withFrameMillis { it }
        while (true) withFrameMillis { clock.longValue = it - t0 }
    }
    return clock
}

// ═════════════════════════════════════════════════════════════════════════════
//  Strips
// ═════════════════════════════════════════════════════════════════════════════

@Composable
fun StripsPanel(d: SavedDevice, l: Live, send: (String, String) -> Unit,
                after: @Composable () -> Unit) {
    // Without a px array only this hint is shown and the function returns, so the banner, cards,
    // wiring list and the after slot are all skipped.
    val strips = stripsOf(l) ?: run {
        Text("This dimmer's firmware has no strip controls yet. Update it from Device settings.",
            color = Ie.dim, style = Ie.text15)
        return
    }
    val linked = stripsLinked(l)
    // A device that reports no power toggle counts as powered, the same rule stripGlow uses.
    val powerOn = (l.caps.find { it.key == "power" } as? Capability.Toggle)?.on ?: true
    // Index of the strip whose wiring sheet is open, or null; set by a Wiring row and cleared by
    // the sheet's dismiss.
    var wiring by remember { mutableStateOf<Int?>(null) }

    // The banner only informs; the cards stay usable, but StripCard's lit flag also needs power,
    // so previews go dark.
    if (!powerOn)
        Banner("Power is off: the strips wait with the channels. Switch on with the round button above.",
            Tone.Warm, Ico.power)

    GlassCard(Modifier.fillMaxWidth().enter(1)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.link, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 38.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Control together", color = Ie.text, style = Ie.head)
                Text(
                    if (linked) "D2 and D3 show what D1 shows"
                    else "Each strip has its own look", color = Ie.dim, style = Ie.small
                )
            }
            // The callback is rebuilt only when send changes, so the Switch does not receive a new
            // lambda on every recomposition.
            Switch(checked = linked, onCheckedChange = remember(send) {
                    StripsPanelSync(send)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Ie.onAccent, checkedTrackColor = Ie.cyan))
        }
    }

    // One clock for the whole panel, shared by every card preview and every effect tile.
    val clock = rememberClock()
    // A sender bound to this device's id through DeviceHub.sendLive; StripCard hands it to the
    // brightness and speed drag callbacks, while send stays in use for every other command.
    val liveSend: (String, String) -> Unit = { k, v -> DeviceHub.sendLive(d.id, k, v) }

    if (!linked) {
        strips.forEachIndexed { i, st ->
            StripCard(i, st, stripName(d, i), "DATA terminal D${i + 1}", powerOn,
                send, liveSend, clock, Modifier.enter(2 + i))
        }
    } else {
        // Linked mode shows a single card built from strip 1's state at index 0, so all its
        // commands use the s1 keys.
        StripCard(0, strips[0], "All strips", "D1 · D2 · D3", powerOn,
            send, liveSend, clock, Modifier.enter(2))
    }

    SectionTitle("Wiring")
    GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            strips.forEachIndexed { i, st ->
                if (i > 0) HorizontalDivider(color = Ie.line)
                // The subtitle cuts the type label before " /", so type 1 reads "WS2811", e.g.
                // "120 px · WS2811"; labels without that mark stay whole, and an unknown type
                // leaves the part after the dot empty. remember(i) keeps one click lambda per row.
                InfoRow(stripName(d, i),
                    "${st.len} px · ${STRIP_TYPES.find { it.value == st.type }?.label?.substringBefore(" /") ?: ""}",
                    icon = Ico.strip, onClick = remember(i) { { wiring = i } })
            }
        }
    }
    // The 600 limit matches the range of the wiring sheet's slider and step buttons.
    Text("One pixel is one driver IC: on a WS2811 strip that is three LEDs. Up to 600 pixels on each terminal.",
        color = Ie.faint, style = Ie.small)

    // The caller's content comes after the strip controls and wiring list but before any open
    // sheet.
    after()

    // The sheet reads strips[i] from the current status on each recomposition, so it follows
    // updates while open.
    wiring?.let { i ->
        WiringSheet(d, i, strips[i],
            send,
            remember { { wiring = null } })
    }
}

/** One strip: on/off, brightness, the full effect library, and that effect's own colours and speed. */
@Composable
private fun StripCard(
    index: Int,
    state: StripState,
    title: String,
    sub: String,
    master: Boolean,
    send: (topic: String, payload: String) -> Unit,
    live: (String, String) -> Unit,
    clock: State<Long>,
    modifier: Modifier
) {
    // Command key prefix: index 0 gives "s1", and each command appends its suffix, e.g. "s1e" for
    // the effect.
    val k = "s${index + 1}"

    var picking by remember { mutableStateOf<String?>(null) }
    // Brightness held locally so the slider moves without waiting for the device; the effect below
    // overwrites it whenever a new brightness is reported.
    val bri = remember { mutableIntStateOf(state.bri) }
    LaunchedEffect(state.bri) { bri.intValue = state.bri }
    // Same arrangement for speed: local while dragging, replaced when the device reports a new
    // speed.
    val spd = remember { mutableIntStateOf(state.speed) }
    LaunchedEffect(state.speed) { spd.intValue = state.speed }
    // A strip counts as lit only when it is on and master power is on; this drives the card glow,
    // the accent and the preview.
    val lit = state.on && master

    GlassCard(modifier.fillMaxWidth().animateContentSize(), glow = if (lit) 0.6f else 0f) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When lit, the accent is the strip's own colour.
            val accent = if (lit) composeColour(state.a) else Ie.dim
            IconBubble(Ico.strip, accent, accent.copy(alpha = 0.14f), size = 38.dp, radius = 12.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Title and state each stay on one line.
                Text(title, color = Ie.text, style = Ie.head, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An effect number outside NAMES shows an empty name instead of failing.
                Text(
                    if (state.on) "${StripFx.NAMES.getOrElse(state.fx) { "" }} · ${state.bri}%" else "Off · $sub",
                    color = Ie.dim, style = Ie.small, maxLines = 1
                )
            }
            Switch(
                checked = state.on, onCheckedChange = ToggleSend(send, k),
                colors = SwitchDefaults.colors(checkedThumbColor = Ie.onAccent, checkedTrackColor = Ie.cyan)
            )
        }

        Spacer(Modifier.height(14.dp))
        // The preview follows the brightness and speed sliders as they move.
        StripPreview(
            state.copy(bri = bri.intValue, speed = spd.intValue),
            lit, clock, Modifier.fillMaxWidth().height(30.dp)
        )

        // Brightness and speed are sent live while dragging and once more on release.
        Spacer(Modifier.height(16.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Ico.dimmer, null, Modifier.size(18.dp), tint = Ie.amber)
            Spacer(Modifier.width(8.dp))
            Text("Brightness", color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f))
            Text("${bri.intValue}%", color = Ie.amberText, style = Ie.head.copy(fontSize = 15.sp))
        }
        Spacer(Modifier.height(8.dp))
        // The range starts at 1, so this slider cannot set zero brightness; switching off is done
        // with the Switch.
        IeSlider(
            value = bri.intValue, min = 1, max = 100, glow = true,
            onValueChange = StripCardLiveBrightness(live, k, bri),
            onValueChangeFinished = StripCardSendBrightness(send, k, bri)
        )

        Spacer(Modifier.height(16.dp))
        Text("Effect", color = Ie.text, style = Ie.text15)
        // HINTS is indexed by effect number like NAMES; a missing entry shows nothing.
        Text(StripFx.HINTS.getOrElse(state.fx) { "" }, color = Ie.faint, style = Ie.small)
        Spacer(Modifier.height(10.dp))
        // Keyed only on k, so the chosen tab survives effect changes reported by the device and
        // the user can browse a category that does not hold the current effect.
        val cat = remember(k) { mutableIntStateOf(StripFx.CAT.getOrElse(state.fx) { 0 }) }
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
        ) {
            StripFx.CATS.forEachIndexed { i, name ->
                Chip(name, i == cat.intValue) { cat.intValue = i }
            }
        }
        Spacer(Modifier.height(10.dp))

        // The effects of the chosen category, scrolled so the current one is in view.
        val items = remember(cat.intValue) {
            // Effect numbers whose category matches the tab, in numeric order; recomputed only
            // when the tab changes.
            StripFx.NAMES.indices.filter { StripFx.CAT[it] == cat.intValue }
        }
        // Starts one item before the current effect so a neighbour stays visible on the left; if
        // the current effect is not in this category, indexOf gives -1, which clamps to 0. The
        // initial index applies only when the state is first created, so later effect changes do
        // not scroll the row.
        val strip = rememberLazyListState(
            initialFirstVisibleItemIndex = (items.indexOf(state.fx) - 1).coerceAtLeast(0)
        )
        LazyRow(
            state = strip,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // A tap sends the tile's effect number under k + "e", e.g. "s2e" with "5" for effect 5
            // on strip 2.
            items(items) { i ->
                EffectTile(i, state, state.fx == i, clock) { send(k + "e", i.toString()) }
            }
        }
        when {
            // The colour row appears when the effect uses colour A, colour B or both; with only
            // one, that chip takes the full width through its weight.
            StripFx.uses(state.fx, 1) || StripFx.uses(state.fx, 2) -> {
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    if (StripFx.uses(state.fx, 1))
                        ColourChip("Colour", state.a, Modifier.weight(1f)) { picking = "c" }
                    if (StripFx.uses(state.fx, 2))
                        ColourChip("Second colour", state.b, Modifier.weight(1f)) { picking = "c2" }
                }
                // Solid also offers the whites and the first six colours as swatches.
                if (state.fx == 0) {
                    Spacer(Modifier.height(10.dp))
                    // Ten swatches, the four whites then the first six named colours; a pick sends
                    // at once as six hex digits under k + "c", without opening the sheet.
                    SwatchRow(STRIP_WHITES.map { it.first } + STRIP_COLOURS.take(6).map { it.first }, state.a) {
                        send(k + "c", hex6(it))
                    }
                }
            }
        }
        // Flag 4 is tested first, so an effect that also had flag 8 would show the speed slider,
        // not the duration one.
        if (StripFx.uses(state.fx, 4)) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.speed, null, Modifier.size(18.dp), tint = Ie.cyan)
                Spacer(Modifier.width(8.dp))
                Text("Speed", color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f))
                Text(StripFx.speedWord(spd.intValue), color = Ie.cyan, style = Ie.head.copy(fontSize = 15.sp))
            }
            Spacer(Modifier.height(8.dp))
            IeSlider(
                value = spd.intValue, min = 1, max = 100,
                onValueChange = SpeedLiveSend(live, k, spd),
                onValueChangeFinished = SpeedSend(send, k, spd)
            )
        } else if (StripFx.uses(state.fx, 8)) {
            // The ramp length is set on a slider that runs inverted against the strip's speed.
            Spacer(Modifier.height(16.dp))
            // The duration slider is the speed mirrored as 101 - speed: speed 1 maps to 100 and
            // speed 100 to 1. Keyed on the reported speed, so it resets when the device reports a
            // new value.
            val dur = remember(state.speed) { mutableIntStateOf(101 - state.speed) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Ico.timer, null, Modifier.size(18.dp), tint = Ie.cyan)
                Spacer(Modifier.width(8.dp))
                Text(
                    if (state.fx == 16) "Wakes over" else "Fades over",
                    color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f)
                )
                // Mirroring back with 101 - dur shows the minutes for the speed the slider stands
                // for; e.g. dur 100 shows durationMin(1).
                Text(StripFx.durationMin(101 - dur.intValue).toString() + " min", color = Ie.cyan, style = Ie.head.copy(fontSize = 15.sp))
            }
            Spacer(Modifier.height(8.dp))
            IeSlider(
                value = dur.intValue, min = 1, max = 100,
                onValueChange = DurationSet(dur),
                onValueChangeFinished = DurationSend(send, k, dur)
            )
            Text(
                if (state.fx == 16) "Starts when the strip is switched on: put it in a schedule for a gentle morning."
                else "Switches the strip off at the end: a good last light at night.",
                color = Ie.faint, style = Ie.small
            )
        }
    }

    // The picker key doubles as the key suffix: "c" on strip 1 sends to "s1c", "c2" to "s1c2".
    picking?.let { w ->
        ColourSheet(
            title = if (w == "c") "Colour" else "Second colour",
            initial = if (w == "c") state.a else state.b,
            onDismiss = { picking = null }
        ) {
            // The colour goes out as six hex digits and the sheet closes at once, without waiting
            // for the device to report the change.
            send("$k$w", hex6(it))
            picking = null
        }
    }
}

/**
 * Strip preview.
 *
 * Renders the strip's current effect into a buffer sized to the strip length and draws it,
 * redrawn from the shared clock.
 */
@Composable
private fun StripPreview(state: StripState, lit: Boolean, clock: State<Long>, modifier: Modifier) {
    // Clamped to 1..300, so a strip reporting 0 still renders one pixel and a 600-pixel strip is
    // previewed as 300.
    val len = state.len.coerceIn(1, 300)
    // A fixed 40 cells filling the width, whatever the strip length; each cell samples the buffer.
    val view = 40
    // Reallocated only when the length changes; render refills it on every draw.
    val buf = remember(len) { IntArray(len) }
    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0A0D13)),
    ) {
        val now = clock.value // read here so every clock tick redraws the preview
        // time is the clock scaled by StripFx.rate for the current (possibly still dragging)
        // speed; real passes the raw milliseconds.
        StripFx.render(
            state.fx,
            buf,
            len,
            time = (now * StripFx.rate(state.speed)).toLong(),
            real = now,
            colourA = state.a,
            colourB = state.b,
        )
        val pad = 6.dp.toPx()
        val gap = 2.dp.toPx()
        // Width left after padding on both sides and 39 gaps, split into 40 cells; e.g. a 340 px
        // canvas with 12 px padding and 4 px gaps gives (340 - 24 - 156) / 40 = 4 px per cell.
        val cell = (size.width - pad * 2 - gap * (view - 1)) / view
        val ch = size.height - pad * 2
        // Off = a flat, dim bar.
        val bright = if (lit) StripFx.gamma(state.bri) else 0f
        for (i in 0 until view) {
            // Integer scaling spreads the 40 cells over the buffer: with len 120 cell i samples
            // pixel 3i, with len 20 neighbouring cells share a pixel; s always stays below len.
            val s = (i * len) / view
            // Reversed strips read the buffer from the far end, so buffer pixel 0 appears in the
            // last cell.
            val idx = if (state.rev) len - 1 - s else s
            val x = pad + i * (cell + gap)
            // Any brightness of zero or below, including the unlit case, draws the flat dark cell
            // instead of the effect colour.
            if (bright <= 0f) {
                drawRoundRect(
                    color = Color(0xFF1B212B),
                    topLeft = Offset(x, pad), size = Size(cell, ch),
                    cornerRadius = CornerRadius(cell / 3),
                )
            } else {
                // The halo is drawn first, one gap wider on each side and 3 px taller at top and
                // bottom at low alpha, then the solid cell over it.
                val c = composeColour(StripFx.forScreen(buf[idx], bright))
                drawRoundRect(
                    color = c.copy(alpha = 0.28f),
                    topLeft = Offset(x - gap, pad - 3f), size = Size(cell + gap * 2, ch + 6f),
                    cornerRadius = CornerRadius(cell / 2),
                )
                drawRoundRect(
                    color = c,
                    topLeft = Offset(x, pad), size = Size(cell, ch),
                    cornerRadius = CornerRadius(cell / 3),
                )
            }
        }
    }
}

/**
 * A pressable card with an animated thumbnail of one effect in the strip's current colours and
 * speed and the effect name below; the selected tile gets a cyan border, tint and name.
 */
@Composable
internal fun EffectTile(effect: Int, state: StripState, selected: Boolean, clock: State<Long>, onClick: () -> Unit) {
    // Same animation as the strip preview, rendered for this tile's effect as a 12-cell thumbnail.
    val n = 12
    // Four buffer pixels per displayed cell; the 12 cells sample pixels 0, 4, 8 … 44.
    val buf = remember { IntArray(n * 4) }
    Column(
        // The whole card is the pressable tile.
        modifier =
            Modifier
                .width(96.dp)
                .pressable(enabled = true, onClick = onClick)
                .clip(RoundedCornerShape(16.dp))
                .background((if (selected) Ie.cyan else Ie.well).copy(alpha = if (selected) 0.12f else 0.5f))
                .border(if (selected) 2.dp else 1.dp, if (selected) Ie.cyan else Ie.line, RoundedCornerShape(16.dp))
                .padding(8.dp),
    ) {
        Canvas(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFF0A0D13)),
        ) {
            val now = clock.value
            // Renders the tile's own effect, not the strip's, but with the strip's speed and both
            // colours, so every thumbnail shows that effect as it would look now.
            StripFx.render(effect, buf, buf.size, (now * StripFx.rate(state.speed)).toLong(), now, state.a, state.b)
            val pad = 4.dp.toPx()
            val gap = 2.dp.toPx()
            val cell = (size.width - pad * 2 - gap * (n - 1)) / n
            for (i in 0 until n) {
                // Brightness is fixed at 1 here, so tiles stay fully bright regardless of the
                // brightness slider or whether the strip is on.
                val c = composeColour(StripFx.forScreen(buf[(i * buf.size) / n], 1f))
                drawRoundRect(
                    color = c,
                    topLeft = Offset(pad + i * (cell + gap), pad),
                    size = Size(cell, size.height - pad * 2),
                    cornerRadius = CornerRadius(cell / 3),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            StripFx.NAMES[effect],
            style = Ie.small.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            color = if (selected) Ie.cyan else Ie.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Pressable chip with a colour dot, a label and the colour's name or hex; StripCard uses it to
 * open the colour sheet.
 */
@Composable
private fun ColourChip(label: String, rgb: Int, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .height(52.dp)
            .pressable(onClick = onClick)
            .glass(16.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(30.dp).clip(CircleShape).background(composeColour(rgb))
                .border(1.dp, Color(0x33FFFFFF), CircleShape)
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = Ie.faint, style = Ie.small.copy(fontSize = 11.sp))
            Text(
                colourName(rgb),
                color = Ie.text,
                style = Ie.small.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        Icon(Ico.palette, null, modifier = Modifier.size(18.dp), tint = Ie.dim)
    }
}

/** A wrapping row of tappable colour swatches; the selected one gets a thicker white ring. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SwatchRow(colours: List<Int>, selected: Int?, onPick: (Int) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        colours.forEach { c ->
            val isSel = selected != null && c == selected
            Box(
                Modifier
                    .size(34.dp)
                    .pressable(haptic = true, onClick = { onPick(c) })
                    .clip(CircleShape)
                    .background(composeColour(c))
                    .border(
                        if (isSel) 3.dp else 1.dp,
                        if (isSel) Color.White else Color(0x33FFFFFF),
                        CircleShape
                    )
            )
        }
    }
}

/**
 * Bottom-sheet colour picker with a hue bar, a strength bar and swatch rows; it reports a colour
 * through onPick only when the button is pressed, and dismissing reports nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColourSheet(title: String, initial: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // Live picker state, seeded from the colour being edited.
    val hsv = remember { FloatArray(3).also { android.graphics.Color.colorToHSV(0xFF000000.toInt() or initial, it) } }
    var hue by remember { mutableFloatStateOf(hsv[0]) }            // 0..360, the colour ring
    var sat by remember { mutableFloatStateOf(hsv[1]) }            // 0..1, from white at zero to full at one
    // rgb is what the preview shows and what gets applied; the bars rebuild it from hue and
    // saturation, while swatch picks set it to the swatch value exactly.
    var rgb by remember { mutableIntStateOf(initial) }
    // Opens straight to full height instead of stopping half-expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState, containerColor = Ie.cardHi) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(title, style = Ie.title, color = Ie.text)
            // Live preview: the current colour, its name and hex, updating as either slider moves.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(56.dp).clip(CircleShape).background(composeColour(rgb))
                    .border(1.dp, Color(0x33_FFFFFF), CircleShape))
                Spacer(Modifier.width(14.dp))
                Column { Text(colourName(rgb), style = Ie.head, color = Ie.text)
                    Text("#" + hex6(rgb), style = Ie.small, color = Ie.faint) }
            }
            // The colour ring: the rainbow of hues at full saturation.
            Text("Colour", style = Ie.small, color = Ie.faint)
            // A hue pick builds the colour at saturation 1 and reads its saturation back into sat,
            // so the strength thumb jumps to the right end whenever the hue moves.
            val onHue = remember { { f: Float ->
                hue = f * 360f
                val c = android.graphics.Color.HSVToColor(floatArrayOf(hue, 1f, 1f)) and 0xFFFFFF
                rgb = c
                sat = FloatArray(3).also { android.graphics.Color.RGBToHSV((c shr 16) and 255, (c shr 8) and 255, c and 255, it) }[1]
            } }
            // Thirteen stops at 0, 30 … 360 degrees, so the bar ends on the same colour it starts
            // with.
            GradientBar((0..12).map { composeColour(android.graphics.Color.HSVToColor(floatArrayOf((it * 30).toFloat(), 1f, 1f)) and 0xFFFFFF) },
                hue / 360f, "Colour", onHue)
            // The strength bar: from white at zero to the current hue at full saturation at one.
            Text("Strength", style = Ie.small, color = Ie.faint)
            // Near zero the colour snaps to pure 0xFFFFFF; value stays 1, so this sheet only
            // produces fully bright colours, e.g. hue 0 at strength 1 gives 0xFF0000.
            val onSat = remember { { f: Float ->
                sat = f
                val c = if (f <= 0.001f) 0xFFFFFF
                else android.graphics.Color.HSVToColor(floatArrayOf(hue, f, 1f)) and 0xFFFFFF
                rgb = c
            } }
            // The right end follows the current hue, so this gradient changes as the hue bar
            // moves.
            GradientBar(listOf(Color.White, composeColour(android.graphics.Color.HSVToColor(floatArrayOf(hue, 1f, 1f)) and 0xFFFFFF)),
                sat, "Strength", onSat)
            // Tapping a swatch picks it and moves both bars to match.
            Text("Whites", style = Ie.small, color = Ie.faint)
            // colorToHSV writes into the shared hsv array before hue and sat are copied out, so
            // both thumbs move to the swatch while rgb keeps the swatch's exact value.
            SwatchRow(STRIP_WHITES.map { it.first }, rgb) { c -> rgb = c
                android.graphics.Color.colorToHSV(0xFF000000.toInt() or c, hsv)
                hue = hsv[0]; sat = hsv[1] }
            Text("Favourites", style = Ie.small, color = Ie.faint)
            SwatchRow(STRIP_COLOURS.map { it.first }, rgb) { c -> rgb = c
                android.graphics.Color.colorToHSV(0xFF000000.toInt() or c, hsv)
                hue = hsv[0]; sat = hsv[1] }
            // The lambda reads rgb when tapped, so it applies the latest colour even though it is
            // rebuilt only when onPick changes.
            val apply = remember(onPick) { { onPick(rgb) } }
            PulseButton("Use this colour", onClick = apply)
        }
    }
}

internal fun colourSheetHue(state: MutableFloatState): Float = state.floatValue

internal fun colourSheetSaturation(state: MutableFloatState): Float = state.floatValue

fun colourSheetRgb(state: MutableIntState): Int = state.intValue

// Builds a fully bright colour from the hue and saturation bars and stores it as 0xRRGGBB.
fun colourSheetFromBars(
    hue: MutableFloatState,
    saturation: MutableFloatState,
    rgb: MutableIntState
) {
    // Value is fixed at 1 and the result masked to 0xRRGGBB; hue 0 with saturation 0 gives
    // 0xFFFFFF, with saturation 1 gives 0xFF0000.
    setColourSheetRgb(
        rgb,
        android.graphics.Color.HSVToColor(
            floatArrayOf(colourSheetHue(hue), colourSheetSaturation(saturation), 1f)
        ) and 0xffffff
    )
}

/**
 * Horizontal gradient track with a round thumb; taps, drags and accessibility set-progress
 * requests all report a 0..1 position through onChange, and value places the thumb.
 */
@Composable
private fun GradientBar(
    colours: List<Color>,
    value: Float,
    label: String,
    onChange: (Float) -> Unit
) {
    // The pointer handlers are keyed on Unit and never restart, so they call the newest onChange
    // through this state instead of the one from the first composition.
    val latest = rememberUpdatedState(onChange)
    val thumbSize = 30.dp
    BoxWithConstraints(Modifier.fillMaxWidth().height(34.dp)) {
        val width = this.maxWidth

        // Maps a pointer x position to 0..1, keeping half a thumb of padding on each side.
        fun at(x: Float, total: Float, pad: Float): Float =
            ((x - pad) / (total - 2 * pad).coerceAtLeast(1f)).coerceIn(0f, 1f)

        Box(
            Modifier
                .fillMaxWidth()
                .height(34.dp)
                .clip(RoundedCornerShape(17.dp))
                .background(Brush.horizontalGradient(colours))
                .semantics {
                    // Exposes the value as 0..1 progress and accepts accessibility set-progress
                    // requests, clamped like pointer input; returning true reports the action as
                    // handled.
                    progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
                    contentDescription = label
                    setProgress { target ->
                        latest.value(target.coerceIn(0f, 1f))
                        true
                    }
                }
                .pointerInput(Unit) {
                    // at() maps x into 0..1 inside half a thumb of padding: with a 300 px bar and
                    // a 45 px half-thumb, x = 45 gives 0, x = 150 gives 0.5 and x = 255 gives 1,
                    // and taps beyond clamp. The divisor is held at 1 or more, so a bar narrower
                    // than the thumb cannot divide by zero.
                    detectTapGestures { offset ->
                        latest.value(at(offset.x, size.width.toFloat(), thumbSize.toPx() / 2))
                    }
                }
                .pointerInput(Unit) {
                    // Every drag move reports a position; consuming the change lets other gesture
                    // handlers that check consumption skip it.
                    detectDragGestures { change, _ ->
                        change.consume()
                        latest.value(at(change.position.x, size.width.toFloat(), thumbSize.toPx() / 2))
                    }
                }
        )
        // Offset (width - thumb) × value puts the thumb centre at half a thumb plus value times
        // the remaining width, the mapping at() inverts, so a tap lands under the thumb; y = 2 dp
        // centres the 30 dp thumb in the 34 dp bar.
        Box(
            Modifier
                .offset(x = (width - thumbSize) * value.coerceIn(0f, 1f), y = 2.dp)
                .size(thumbSize)
                .clip(CircleShape)
                .border(3.dp, Color.White, CircleShape)
                .border(4.dp, Color(0x55000000), CircleShape)
        )
    }
}

/**
 * Position i is sent and compared as order code i + 1, so the default order 3 from stripsOf
 * selects "GRB".
 */
private val ORDERS = listOf("RGB", "RBG", "GRB", "GBR", "BRG", "BGR")

/**
 * Bottom sheet for one strip's setup: name, pixel count, type, colour order and direction.
 * Hardware settings go out through send as soon as they change; the name is stored in HomeStore
 * only when the sheet closes.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun WiringSheet(device: SavedDevice, idx: Int, s: StripState, send: (String, String) -> Unit, onDismiss: () -> Unit) {
    // Strips are numbered from 1 both in the label key and in the key of every command, so
    // index 0 becomes "s1".
    val key = "s${idx + 1}"
    // The name is kept locally while typing and stored in HomeStore when the sheet closes.
    var name by remember { mutableStateOf(device.labels[key] ?: "") }
    // Local length, reset whenever the strip reports a new one; the slider sends it on release.
    var len by remember(s.len) { androidx.compose.runtime.mutableIntStateOf(s.len) }
    // Used for swipe and back dismissal so those paths store the name the same way Done does.
    fun close() {
        HomeStore.setLabel(device.id, key, name)
        onDismiss()
    }
    ModalBottomSheet(onDismissRequest = ::close, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Ie.cardHi) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Strip D${idx + 1}", color = Ie.text, style = Ie.title)

            val tfShape = RoundedCornerShape(14.dp)
            val tf = OutlinedTextFieldDefaults.colors(cursorColor = Ie.cyan, focusedBorderColor = Ie.cyan, unfocusedBorderColor = Ie.line)
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Name") }, singleLine = true,
                shape = tfShape, colors = tf, textStyle = Ie.text15.copy(color = Ie.text), modifier = Modifier.fillMaxWidth())

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Pixels", color = Ie.text, style = Ie.head, modifier = Modifier.weight(1f))
                Text("$len", color = Ie.cyan, style = Ie.title)
            }

            // Step buttons for fine adjustment of the pixel count.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each step clamps to the same 1..600 range as the slider, then sends right away.
                // len is updated before the command is built, so the clamped value goes out; for
                // example, 595 plus 10 sends 600.
                listOf(-10, -1, 1, 10).forEach { d ->
                    SoftButton(if (d > 0) "+$d" else "$d", onClick = { len = (len + d).coerceIn(1, 600); send(key + "n", "$len") },
                        modifier = Modifier.weight(1f))
                }
            }
            // Dragging changes only the local count; it is sent once, on release.
            IeSlider(value = len, min = 1, max = 600, onValueChange = { len = it },
                onValueChangeFinished = { send(key + "n", "$len") })
            Text("Count the ICs, not the LEDs: a WS2811 strip has one IC for every three LEDs.",
                color = Ie.faint, style = Ie.small)

            HorizontalDivider(color = Ie.line)
            Text("Strip type", color = Ie.text, style = Ie.head)
            STRIP_TYPES.forEach { opt ->
                val on = opt.value == s.type
                // Tapping the type that is already selected sends nothing; any other sends its
                // value under key + "t".
                Row(Modifier.fillMaxWidth()
                    .pressable { if (!on) send(key + "t", "${opt.value}") }
                    .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(20.dp).clip(CircleShape)
                        .border(2.dp, if (on) Ie.cyan else Ie.line, CircleShape), contentAlignment = Alignment.Center) {
                        if (on) Box(Modifier.size(10.dp).clip(CircleShape).background(Ie.pulse))
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(opt.label, color = if (on) Ie.text else Ie.dim, style = Ie.text15)
                        opt.hint?.let { Text(it, color = Ie.faint, style = Ie.small) }
                    }
                }
            }
            Text("Changing the type restarts the controller for a few seconds.",
                color = Ie.faint, style = Ie.small)

            HorizontalDivider(color = Ie.line)
            Text("Colour order", color = Ie.text, style = Ie.head)
            androidx.compose.foundation.layout.FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ORDERS.forEachIndexed { i, ord ->
                    Chip(ord, selected = s.order == i + 1, onClick = { send(key + "o", "${i + 1}") })
                }
            }
            Text("If red shows as green, switch the strip on in red and change this until it looks right.",
                color = Ie.faint, style = Ie.small)

            HorizontalDivider(color = Ie.line)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Start from the far end", color = Ie.text, style = Ie.head)
                    Text("Effects that move run the other way", color = Ie.faint, style = Ie.small)
                }
                // Sends "1" or "0" under key + "r"; stripsOf reads r == 1 back as reversed.
                Switch(checked = s.rev,
                    onCheckedChange = { send(key + "r", if (it) "1" else "0") },
                    colors = SwitchDefaults.colors(checkedTrackColor = Ie.cyan, checkedThumbColor = Ie.onAccent))
            }

            // Same steps as close(): store the name, then dismiss.
            PulseButton("Done", onClick = { HomeStore.setLabel(device.id, key, name); onDismiss() })
        }
    }
}

// ── Small state helpers of the strip card, the colour sheet and the gradient bar ──

internal fun setStripCardSpeed(spd: MutableIntState, v: Int) { spd.intValue = v }

/**
 * Holds setDuration, which writes a raw value into a duration state with no clamping or mirroring.
 */
internal object _StripCard3 {
    fun setDuration(dur: MutableIntState, v: Int) { dur.intValue = v }
}

internal fun storeColourSheetRgb(rgb: MutableIntState, v: Int) { rgb.intValue = v }

internal fun setColourSheetHue(hue: MutableFloatState, v: Float) { hue.floatValue = v }

internal fun setColourSheetSat(sat: MutableFloatState, v: Float) { sat.floatValue = v }

/**
 * Writes the int state directly, as storeColourSheetRgb does; colourSheetFromBars stores its
 * result through this one.
 */
internal fun setColourSheetRgb(rgb: MutableIntState, v: Int) { rgb.intValue = v }

internal fun getColourSheetRgb(rgb: MutableIntState): Int = rgb.intValue

/** Stores the strip's name under its label key and closes the wiring sheet. */
internal fun closeWiringSheet(d: SavedDevice, prefix: String, onDismiss: () -> Unit, name: MutableState<String>) {
    // Same steps as WiringSheet's close(), taking the name from a MutableState and the label key
    // as prefix; the label is written before onDismiss runs.
    HomeStore.setLabel(d.id, prefix, name.value)
    onDismiss()
}
