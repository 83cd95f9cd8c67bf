/*
 * Derives per-output brightness levels (0..100) from a controller's live status and draws them as
 * an animated Compose scene whose layout depends on the controller's art kind. artKindOf picks the
 * art, artLevels/stairLook/artOn turn a Live frame into levels, a stair color choice and a lit
 * flag, and DeviceArt consumes all of them. DeviceArt resamples the levels onto a fixed cell count
 * per art, square-roots them and animates each cell with its own Animatable. Its draw block reads
 * the animated values every frame and hands them to one of the DrawScope painters (dimmer, relay,
 * stair, knob, generic). The painters share the palette constants below and lerpColor, and paint
 * in call order, so later shapes cover earlier ones.
 */
package com.mivovo.ie.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.util.lerp
import com.mivovo.ie.core.Capability
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.Live
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Controller artwork. Every shape is drawn from the per-cell levels each frame:
 * pendants for dimmers, faders for relays, treads and rail for stairs, a knob
 * for displays and a generic mark otherwise.
 */

private val SKY_TOP = Color(0xFF131B2B)
private val SKY_BOTTOM = Color(0xFF070A11)
private val CEILING = Color(0xFF1A2335)
private val WALL = Color(0xFF111827)
private val FLOOR = Color(0xFF0B1019)
private val EDGE = Color(0x22FFFFFF)
private val FIXTURE = Color(0xFF2B3548)
/**
 * WARM is also the fallback stair palette color and the default step color, and stair() compares
 * against it to choose WARM_CORE for the tread edges.
 */
private val WARM = Color(0xFFFFB547)
private val WARM_CORE = Color(0xFFFFE6B3)
private val CYAN = Color(0xFF3FD8FF)
private val VIOLET = Color(0xFFA98BFF)

/** Art for a controller kind; unknown kinds fall back to the model prefix. */
fun artKindOf(kind: String, model: String): ArtKind = when (Kind.of(kind)) {
    Kind.STAIR -> ArtKind.STAIR
    Kind.DIMMER -> ArtKind.DIMMER
    Kind.RELAY -> ArtKind.RELAY
    Kind.DISPLAY -> ArtKind.DISPLAY
    Kind.OTHER -> {
        when {
            model.startsWith("SLC") -> ArtKind.STAIR
            model.startsWith("DMC") -> ArtKind.DIMMER
            model.startsWith("RLC") -> ArtKind.RELAY
            model.startsWith("KDC") -> ArtKind.DISPLAY
            else -> ArtKind.OTHER
        }
    }
}

/** Per-output levels 0..100 from the live status frame: extra["devs"] entries
 *  when present, SC/PM-derived lamps for stairs, numbered outputs otherwise. */
fun artLevels(l: Live): List<Int> {
    // A "devs" array wins over every other source and always yields exactly 8 levels: entries
    // whose "st" is "ok" give 100, any other entry 30, and slots past the array 0; entries beyond
    // the eighth are ignored.
    val devs = l.extra?.optJSONArray("devs")
    if (devs != null) {
        return List(8) { i ->
            if (i >= devs.length()) 0 // slots past the device list stay dark
            else if (devs.optJSONObject(i)?.optString("st") == "ok") 100 else 30
        }
    }
    // Stair data is recognised by an "sc" key in either extra or the fresh frame; without it the
    // numbered outputs in caps are used instead.
    if (l.extra?.has("sc") != true && l.freshFrame()?.has("sc") != true) return outputLevels(l)
    return stairLevels(l)
}

/** Stair rendering inputs from the live frame: the color painted into lit
 *  steps, and the animation color of the side rail (null = no rail effect).
 *  Null when the frame carries no stair data. */
internal fun stairLook(l: Live): StairLook? {
    // Uses the same "sc" test as artLevels, so a non-null look is returned exactly when artLevels
    // takes the stair path.
    if (l.extra?.has("sc") != true && l.freshFrame()?.has("sc") != true) return null
    val mode = l.num("mode", 11)
    val colors = SK.COLORS
    // "col" counts from 1, so the default 3 selects SK.COLORS[2]; an index outside the list,
    // including 0 or a negative value, falls back to WARM.
    val colorIndex = l.num("col", 3) - 1
    val palette = colors.getOrNull(colorIndex) ?: WARM
    return when {
        // Three outcomes: step modes keep WARM treads and put the palette on the rail unless
        // SK.stairsOnly says otherwise; modes 2, 3, 8 and 10 get WARM treads and no rail; every
        // other mode paints the treads in the palette color.
        SK.hasSteps(mode) -> StairLook(
            step = WARM,
            rail = if (SK.stairsOnly(mode)) null else palette,
        )
        mode == 2 || mode == 3 || mode == 8 || mode == 10 -> StairLook(step = WARM, rail = null)
        else -> StairLook(step = palette, rail = null)
    }
}

/**
 * Each output is one bit of a mask, bit 0 first unless "cp" is 1, so the list is read from the
 * opposite end of the stair.
 */
private fun stairLevels(l: Live): List<Int> {
    val mode = l.num("mode", 11)
    val steps = SK.hasSteps(mode)
    // Step modes read the "sm" mask, all others "pm"; the mode default 11 matches the one in
    // stairLook.
    val mask = l.num(if (steps) "sm" else "pm")
    // Step modes size the list from "sc" clamped to 1..24, so a zero or negative count still gives
    // one step and bits above 23 are never read; other modes always give 24 entries.
    val count = if (steps) l.num("sc", 24).coerceIn(1, 24) else 24
    val inverted = l.num("cp", 2) == 1
    return List(count) { i ->
        val bit = if (inverted) count - 1 - i else i
        // Example: count 4, mask 0b0011 gives [100, 100, 0, 0]; with cp == 1, index 0 reads bit 3
        // and the result is [0, 0, 100, 100].
        if (((mask shr bit) and 1) == 1) 100 else 0
    }
}

/** Levels of the numbered level and toggle outputs. */
private fun outputLevels(l: Live): List<Int> = buildList {
    // Entries are appended in caps order and nothing is sorted, so the output order depends on how
    // the capabilities are listed.
    l.caps.forEach { c ->
        when {
            // Level keys are "c" or "s" plus digits and contribute their raw value; toggle keys
            // are "c" or "r" plus digits and contribute 100 or 0. Keys such as "power" match
            // neither pattern and are skipped.
            c is Capability.Level && c.key.matches(Regex("[cs]\\d+")) -> add(c.value)
            c is Capability.Toggle && c.key.matches(Regex("[cr]\\d+")) -> add(if (c.on) 100 else 0)
        }
    }
}

/** Stand-in levels per art for previews and views without live data. */
fun demoLevels(art: ArtKind): List<Int> = when (art) {
    // Six levels repeated over 24 slots, so slot 7 takes p[1] = 45.
    ArtKind.DIMMER -> listOf(80, 45, 100, 60, 30, 90).let { p -> List(24) { p[it % p.size] } }
    // Every third slot starting at index 1 (1, 4, 7, …) is off, the rest are at 100.
    ArtKind.RELAY -> List(24) { if (it % 3 == 1) 0 else 100 }
    ArtKind.STAIR -> List(24) { 100 }
    ArtKind.DISPLAY -> listOf(100, 100, 100, 0, 0, 0, 0, 0)
    ArtKind.OTHER -> listOf(100)
}

/** Lit state: no showable data → dark; a power toggle, if any, decides. */
fun artOn(l: Live): Boolean {
    if (!l.showable) return false
    // as? gives null both when no "power" capability exists and when it is not a Toggle, and
    // either case counts as lit.
    val power = l.caps.firstOrNull { it.key == "power" } as? Capability.Toggle
    return power == null || power.on
}

// ── Drawer ───────────────────────────────────────────────────

@Composable
internal fun DeviceArt(
    art: ArtKind,
    levels: List<Int>,
    on: Boolean,
    online: Boolean,
    modifier: Modifier,
    compact: Boolean = false,
    look: StairLook? = null,
    strips: List<Int?> = emptyList(),
) {
    // Animate every level change smoothly so relay dots cascade and dimmers swell.
    val cells = when (art) {
        // Cell counts are fixed per art and compact flag, independent of how many levels arrive;
        // the dimmer and relay painters split these counts into rows.
        ArtKind.DIMMER -> if (compact) 12 else 24
        ArtKind.RELAY -> if (compact) 8 else 24
        ArtKind.STAIR -> if (compact) 7 else 11
        ArtKind.DISPLAY -> 8
        ArtKind.OTHER -> 1
    }
    // target per art cell: the levels are resampled onto the cell count
    val targets = FloatArray(cells) { i ->
        if (!on || !online || levels.isEmpty()) 0f
        else {
            // Integer resampling: cell i averages levels[lo until hi]. With 8 levels and 24 cells,
            // i = 5 gives lo = 1, hi = 2, so every level fills 3 cells; with 24 levels and 12
            // cells, i = 3 averages levels 6 and 7.
            val lo = i * levels.size / cells
            // hi is forced at least one past lo so upsampling never produces an empty sublist,
            // whose average would be NaN, and is capped at levels.size to stay in range.
            val hi = ((i + 1) * levels.size / cells).coerceAtLeast(lo + 1).coerceAtMost(levels.size)
            // perceptual (gamma-ish) mapping so sparse levels stay visible
            sqrt(levels.subList(lo, hi).average().toFloat() / 100f)
        }
    }
    // Keyed on cells so a new set of animators is created when art or compact changes the count;
    // each starts at 0 and fades in.
    val anim = remember(cells) { List(cells) { Animatable(0f) } }
    // A FloatArray key would be compared by identity and restart the effect on every
    // recomposition; the list is compared by value, so the effect restarts only when a target
    // changes. Restarting cancels the running animations and each new one continues from the
    // cell's current value.
    LaunchedEffect(targets.toList()) {
        targets.forEachIndexed { i, v ->
            launch { anim[i].animateTo(v, tween(if (art == ArtKind.RELAY) 220 else 520, easing = FastOutSlowInEasing)) }
        }
    }

    // rail/knob phase and relay breathe factor, held at fixed values
    val phase = remember { mutableFloatStateOf(0.3f) }
    val breathe: State<Float> = remember { mutableFloatStateOf(1f) }
    Spacer(
        modifier.drawWithCache {
            val w = size.width
            val h = size.height
            val sky = Brush.verticalGradient(listOf(SKY_TOP, SKY_BOTTOM))
            onDrawBehind {
                drawRect(sky)
                val values = FloatArray(cells) { anim[it].value }
                when (art) {
                    // Rail colors are shown only while lit and online; otherwise an empty list
                    // leaves the rails unpainted.
                    ArtKind.DIMMER -> dimmer(w, h, values, compact, if (on && online) strips else emptyList())
                    ArtKind.RELAY -> relay(w, h, values, compact, if (on && online) breathe.value else 1f)
                    ArtKind.STAIR -> stair(w, h, values, compact, if (on && online) phase.value else -1f, look)
                    ArtKind.DISPLAY -> knob(w, h, values, compact, if (on && online) phase.value else -1f)
                    ArtKind.OTHER -> generic(w, h, on && online, if (on && online) phase.value else 0f)
                }
                if (!online) drawRect(Color(0x66070A11)) // offline: dim the art
            }
        }
    )
}

// ── Space: dark loft, dimmer (coffer pendants + walls) ──────

private fun DrawScope.dimmer(w: Float, h: Float, lv: FloatArray, compact: Boolean, strips: List<Int?>) {
    // Back wall spans 17%–83% of the width and 36%–84% of the height; the ceiling, floor and side
    // walls are trapezoids joining its corners to the canvas corners.
    val backTopLeft = Offset(w * 0.17f, h * 0.36f)
    val backTopRight = Offset(w * 0.83f, h * 0.36f)
    val backY = h * 0.84f

    // ceiling slab + back wall
    drawPath(
        Path().apply { moveTo(0f, 0f); lineTo(w, 0f); lineTo(backTopRight.x, backTopRight.y); lineTo(backTopLeft.x, backTopLeft.y); close() },
        CEILING
    )
    drawRect(WALL, topLeft = Offset(backTopLeft.x, backTopLeft.y), size = Size(backTopRight.x - backTopLeft.x, backY - backTopLeft.y))
    // floor: foreshortened toward the back wall
    drawPath(
        Path().apply { moveTo(backTopLeft.x, backY); lineTo(backTopRight.x, backY); lineTo(w, h); lineTo(0f, h); close() },
        FLOOR
    )
    // side walls
    drawPath(Path().apply { moveTo(0f, 0f); lineTo(backTopLeft.x, backTopLeft.y); lineTo(backTopLeft.x, backY); lineTo(0f, h); close() }, Color(0xFF0E1522))
    drawPath(Path().apply { moveTo(w, 0f); lineTo(backTopRight.x, backTopRight.y); lineTo(backTopRight.x, backY); lineTo(w, h); close() }, Color(0xFF0E1522))
    // creases where the planes meet
    listOf(
        Offset(0f, 0f) to backTopLeft, Offset(w, 0f) to backTopRight,
        Offset(0f, h) to Offset(backTopLeft.x, backY), Offset(w, h) to Offset(backTopRight.x, backY),
    ).forEach { (a, b) -> drawLine(EDGE, a, b, strokeWidth = 1f) }
    drawRect(EDGE, topLeft = Offset(backTopLeft.x, backTopLeft.y), size = Size(backTopRight.x - backTopLeft.x, backY - backTopLeft.y), style = Stroke(1f))

    // Strip i colors rails[i]: index 0 is the back wall's top edge, 1 and 2 the left and right
    // ceiling creases; strips beyond the third are ignored.
    val rails = listOf(
        backTopLeft to backTopRight,
        Offset(0f, 0f) to backTopLeft,
        Offset(w, 0f) to backTopRight,
    )
    // Rails: the zone color shows off the walls plus a painted beam along the rail.
    strips.take(3).forEachIndexed { i, rgb ->
        if (rgb == null) return@forEachIndexed
        // ORing in 0xFF000000 forces full opacity, so a strip sent as plain RGB such as 0x00FF8800
        // still draws as opaque orange before the per-line alphas are applied.
        val c = Color(rgb or 0xFF000000.toInt())
        val (a, b) = rails[i]
        val mid = Offset((a.x + b.x) / 2f, (a.y + b.y) / 2f)
        // wall bloom around the rail's midpoint
        val wallRadius = if (i == 0) h * 0.34f else w * 0.28f
        drawCircle(
            Brush.radialGradient(listOf(c.copy(alpha = 0.30f), Color.Transparent), mid, wallRadius),
            radius = wallRadius, center = mid,
        )
        // painted light beam across the whole rail
        drawLine(c.copy(alpha = 0.22f), a, b, strokeWidth = if (compact) 7f else 14f, cap = StrokeCap.Round)
        // Three stacked lines, wide and faint to thin and whitened, give the beam a soft edge and
        // a bright core.
        drawLine(c.copy(alpha = 0.45f), a, b, strokeWidth = if (compact) 3.5f else 6f, cap = StrokeCap.Round)
        drawLine(lerpColor(c, Color.White, 0.45f), a, b, strokeWidth = if (compact) 1.4f else 2.2f, cap = StrokeCap.Round)
    }
    // Levels here are the animated square-rooted values in 0..1, so the wash alphas top out at
    // 0.07, 0.3 and 0.18 at full brightness.
    val meanLevel = lv.average().toFloat()
    if (meanLevel > 0f) {
        // ambient wash over every surface
        drawRect(WARM.copy(alpha = meanLevel * 0.07f))
        // floor pool toward the viewer
        drawOval(
            Brush.radialGradient(listOf(WARM.copy(alpha = meanLevel * 0.3f), Color.Transparent), Offset(w / 2f, (backY + h) / 2f), w * 0.45f),
            topLeft = Offset(w * 0.08f, backY - h * 0.02f),
            size = Size(w * 0.84f, h - backY + h * 0.06f),
        )
        // wash down the back wall
        drawRect(
            Brush.verticalGradient(listOf(WARM.copy(alpha = meanLevel * 0.18f), Color.Transparent), backTopLeft.y, backY),
            topLeft = Offset(backTopLeft.x, backTopLeft.y), size = Size(backTopRight.x - backTopLeft.x, backY - backTopLeft.y),
        )
    }

    // coffer rows: throw cone, glow, fixture, incandescent filament
    val rows = if (compact) 2 else 3
    // With the dimmer cell counts 12 (2 rows) and 24 (3 rows) the split is exact: 6 or 8 lamps per
    // row.
    val perRow = lv.size / rows
    repeat(rows) { r ->
        val depth = (r + 0.5f) / rows
        val rimY = lerp(h * 0.05f, h * 0.31f, depth)
        val rimL = lerp(w * 0.07f, w * 0.21f, depth)
        val rimR = lerp(w * 0.93f, w * 0.79f, depth)
        // rear fixtures are farther away: smaller light + more foreshortening
        val scale = lerp(1f, 0.55f, depth) * w / (if (compact) 150f else 330f)
        repeat(perRow) { col ->
            val level = lv[r * perRow + col]
            // A single lamp per row is centered, avoiding the 0/0 that col / (perRow - 1) would
            // produce.
            val gx = if (perRow == 1) (rimL + rimR) / 2 else lerp(rimL, rimR, col / (perRow - 1f))
            val lamp = Offset(gx, rimY)
            // Unlit lamps skip the cone and glow but still draw the fixture head, so dark pendants
            // stay visible.
            if (level > 0f) {
                val throwLen = lerp(0.62f, 0.5f, depth) * h
                // throw cone below the lamp
                drawPath(
                    Path().apply {
                        moveTo(gx - 4f * scale, rimY)
                        lineTo(gx + 4f * scale, rimY)
                        lineTo(gx + 20f * scale, rimY + throwLen)
                        lineTo(gx - 20f * scale, rimY + throwLen)
                        close()
                    },
                    Brush.verticalGradient(listOf(WARM.copy(alpha = level * 0.2f), Color.Transparent), rimY, rimY + throwLen)
                )
                // glow around the lamp
                drawCircle(
                    Brush.radialGradient(listOf(WARM.copy(alpha = level * 0.75f), Color.Transparent), lamp, 22f * scale * (0.6f + 0.4f * level)),
                    radius = 22f * scale, center = lamp,
                )
            }
            // fixture head
            drawOval(FIXTURE, topLeft = Offset(gx - 7f * scale, rimY - 2.4f * scale), size = Size(14f * scale, 4.8f * scale))
            // The filament is drawn after the fixture head so it sits on top of it; its alpha runs
            // from 0.35 at the faintest level to 1 at full.
            if (level > 0f) {
                drawOval(
                    WARM_CORE.copy(alpha = 0.35f + 0.65f * level),
                    topLeft = Offset(gx - 5f * scale, rimY - 1.6f * scale),
                    size = Size(10f * scale, 3.2f * scale),
                )
            }
        }
    }
}

// ── Space: relay panel (glass faders) ───────────────────────

private fun DrawScope.relay(w: Float, h: Float, lv: FloatArray, compact: Boolean, breathe: Float) {
    drawRect(Brush.radialGradient(listOf(Color(0xFF1C2638), Color.Transparent), Offset(w / 2, h * 0.45f), w * 0.7f))
    val cols = if (compact) 4 else 6
    // Relay cells are 8 (compact, 2 rows of 4) or 24 (4 rows of 6), so rows divides exactly.
    val rows = lv.size / cols
    val panel = Size(w * 0.84f, h * 0.8f)
    val panelOrigin = Offset((w - panel.width) / 2, (h - panel.height) / 2)
    drawRoundRect(Color(0x55000000), topLeft = panelOrigin + Offset(0f, h * 0.03f), size = panel, cornerRadius = CornerRadius(h * 0.07f))
    drawRoundRect(Brush.verticalGradient(listOf(Color(0xFF222C40), Color(0xFF141B2A)), panelOrigin.y, panelOrigin.y + panel.height), topLeft = panelOrigin, size = panel, cornerRadius = CornerRadius(h * 0.07f))
    drawRoundRect(Color(0x33FFFFFF), topLeft = panelOrigin, size = panel, cornerRadius = CornerRadius(h * 0.07f), style = Stroke(1.2f))

    val gap = panel.width * 0.035f
    // cols + 1 gaps surround the cells; e.g. w = 330 gives a 277.2 panel, gap ≈ 9.7 and cellW ≈
    // 34.9.
    val cellW = (panel.width - gap * (cols + 1)) / cols
    val cellH = (panel.height - gap * (rows + 1)) / rows
    repeat(rows) { r ->
        repeat(cols) { c ->
            val level = lv[r * cols + c]
            val origin = panelOrigin + Offset(gap + c * (cellW + gap), gap + r * (cellH + gap))
            // fader body (recessed)
            drawRoundRect(Color(0xFF0C111B), topLeft = origin, size = Size(cellW, cellH), cornerRadius = CornerRadius(cellW * 0.18f))
            val inset = cellW * 0.12f
            val slot = origin + Offset(inset, inset)
            val slotSize = Size(cellW - inset * 2, cellH - inset * 2)
            drawRoundRect(Color(0xFF263047), topLeft = slot, size = slotSize, cornerRadius = CornerRadius(slotSize.width * 0.16f))
            // The lit fill always covers the top 55% of the slot; level only changes its opacity,
            // not its length.
            if (level > 0f) {
                drawRoundRect(
                    Brush.linearGradient(listOf(CYAN.copy(alpha = level), VIOLET.copy(alpha = level)), slot, slot + Offset(slotSize.width, slotSize.height)),
                    topLeft = slot,
                    size = Size(slotSize.width, slotSize.height * 0.55f),
                    cornerRadius = CornerRadius(slotSize.width * 0.16f),
                )
                // bloom over the lit slot
                val cap = slot + Offset(slotSize.width / 2, slotSize.height * 0.3f)
                drawCircle(
                    Brush.radialGradient(listOf(CYAN.copy(alpha = 0.35f * level * breathe), Color.Transparent), cap, cellW),
                    radius = cellW, center = cap,
                )
            }
            // per-cell status LED, lit above half level
            val led = origin + Offset(cellW - inset * 1.1f, inset * 1.1f)
            // Threshold applies to the square-rooted value, so the LED lights for raw levels above
            // 25.
            val on = level > 0.5f
            drawCircle(if (on) WARM else Color(0xFF3A4458), radius = 1f + cellW * 0.045f, center = led)
            if (on) drawCircle(Brush.radialGradient(listOf(WARM.copy(alpha = 0.6f * breathe), Color.Transparent), led, cellW * 0.22f), radius = cellW * 0.22f, center = led)
        }
    }
}

// ── Space: gallery stair (lit treads + side rail) ───────────

private fun DrawScope.stair(w: Float, h: Float, lv: FloatArray, compact: Boolean, phase: Float, look: StairLook?) {
    val n = lv.size
    val stepColor = look?.step ?: WARM
    // Colors compare by value; any step color other than WARM gets an edge color mixed 55% toward
    // white.
    val glowCore = if (stepColor == WARM) WARM_CORE else lerpColor(stepColor, Color.White, 0.55f)
    val left = w * 0.06f
    val bottom = h * 0.94f
    // The stair fills 88% of the width and 74% of the height regardless of n (7 or 11 cells).
    val stepW = w * 0.88f / n
    val riserH = h * 0.74f / n

    // wedges: tread top + riser face under each riser (viewer looks down across the treads)
    fun treadX(i: Int) = left + i * stepW
    // Tread i sits one riser higher than tread i - 1, so the stair climbs left to right and top(n
    // - 1) is always 0.2h.
    fun top(i: Int) = bottom - riserH * (i + 1)
    val wedges = Path().apply {
        moveTo(left, bottom)
        for (i in 0 until n) { lineTo(treadX(i), top(i)); lineTo(treadX(i) + stepW, top(i)) }
        lineTo(treadX(n - 1) + stepW, bottom)
        close()
    }
    // The wedge path traces the staircase outline and closes along the bottom, giving one filled
    // silhouette under all treads.
    drawPath(wedges, Brush.verticalGradient(listOf(Color(0xFF1A2335), Color(0xFF0D131E)), top(n - 1), bottom))

    // light from the strip: ambient wash and a glow over the stair
    val meanLit = lv.average().toFloat()
    if (meanLit > 0f) {
        drawRect(stepColor.copy(alpha = 0.07f * meanLit))
        drawOval(
            Brush.radialGradient(listOf(stepColor.copy(alpha = 0.22f * meanLit), Color.Transparent), Offset(w * 0.5f, h * 0.6f), w * 0.55f),
            topLeft = Offset(0f, h * 0.2f), size = Size(w, h * 0.8f),
        )
    }
    // lit treads glow on the riser below and on the wall above
    for (i in 0 until n) {
        val level = lv[i]
        val x0 = treadX(i)
        val t = top(i)
        if (level > 0f) {
            drawRect(
                Brush.verticalGradient(listOf(stepColor.copy(alpha = 0.8f * level), Color.Transparent), t, t + riserH),
                topLeft = Offset(x0, t), size = Size(stepW, riserH),
            )
            // glow on the wall above the tread
            drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, stepColor.copy(alpha = 0.35f * level)), t - riserH * 0.9f, t),
                topLeft = Offset(x0, t - riserH * 0.9f), size = Size(stepW, riserH * 0.9f),
            )
        }
        // tread edge: lit treads in their glow color, dark ones quiet
        val edgeColor = if (level > 0f) glowCore.copy(alpha = 0.6f + level * 0.4f) else EDGE
        drawLine(
            edgeColor, Offset(x0, t), Offset(x0 + stepW, t),
            strokeWidth = if (level > 0f) 3.2f else 1.2f, cap = StrokeCap.Round,
        )
        drawLine(EDGE, Offset(x0, t), Offset(x0, t + riserH), strokeWidth = 1f)
    }

    // side rail + posts
    val railRise = h * (if (compact) 0.2f else 0.22f)
    val railStart = Offset(treadX(0) + stepW * 0.5f, top(0) - railRise)
    val railEnd = Offset(treadX(n - 1) + stepW * 0.5f, top(n - 1) - railRise)
    // Posts stand on every second tread, starting with the first.
    for (i in 0 until n step 2) {
        val x = treadX(i) + stepW * 0.5f
        drawLine(Color(0x44FFFFFF), Offset(x, top(i)), Offset(x, top(i) - railRise), strokeWidth = 1.2f)
    }
    drawLine(Color(0x66FFFFFF), railStart, railEnd, strokeWidth = 2.4f, cap = StrokeCap.Round)
    // rail dots: a color wave in the rail color (or cyan→violet) while treads are lit
    val cells = if (compact) 14 else 26
    for (i in 0 until cells) {
        val t = i / (cells - 1f)
        val pos = Offset(lerp(railStart.x, railEnd.x, t), lerp(railStart.y, railEnd.y, t) + 3f)
        // Dots animate only when DeviceArt marked the art lit (phase >= 0), at least one tread
        // glows, and either no look was given or it has a rail color; a look with a null rail
        // keeps the dots dim.
        val active = phase >= 0f && meanLit > 0f && (look == null || look.rail != null)
        if (active) {
            // A 1.5-cycle sine along the rail mapped to 0..1; at t equal to phase it gives 0.5.
            // With DeviceArt's fixed phase of 0.3 the wave stays still.
            val phaseHere = (1f + sin((t - phase) * 6.283f * 1.5f)) / 2f
            val base = look?.rail ?: CYAN
            // With a rail color the wave runs from that color to its 50% white mix; without a look
            // it runs cyan to violet.
            val target = look?.rail?.let { lerpColor(it, Color.White, 0.5f) } ?: VIOLET
            val c = lerpColor(base, target, phaseHere)
            drawCircle(c.copy(alpha = 0.35f + 0.65f * meanLit), radius = 2.2f, center = pos)
            drawCircle(Brush.radialGradient(listOf(c.copy(alpha = 0.35f * meanLit), Color.Transparent), pos, 7f), radius = 7f, center = pos)
        } else {
            drawCircle(Color(0x33FFFFFF), radius = 1.6f, center = pos)
        }
    }
}

// ── Space: rotary knob display ──────────────────────────────

private fun DrawScope.knob(w: Float, h: Float, lv: FloatArray, compact: Boolean, phase: Float) {
    // Compact centers the knob; otherwise it sits right of center and above the middle.
    val center = if (compact) Offset(w / 2, 0.5f * h) else Offset(w * 0.72f, 0.4f * h)
    val radius = (if (compact) 0.34f else 0.28f) * h
    val active = phase >= 0f

    if (active) {
        // cyan backlight bloom around the body
        drawCircle(Brush.radialGradient(listOf(CYAN.copy(alpha = 0.14f), Color.Transparent), center, radius * 2.4f), radius = radius * 2.4f, center = center)
    }

    // floating shadow under the body
    drawCircle(Brush.radialGradient(listOf(Color(0x66000000), Color.Transparent), center + Offset(0f, radius * 0.12f), radius * 1.45f), radius = radius * 1.45f, center = center + Offset(0f, radius * 0.12f))

    // knob body: chrome bezel + face
    drawCircle(Brush.sweepGradient(listOf(Color(0xFF586274), Color(0xFFCBD3E0), Color(0xFF4A5366), Color(0xFFB3BCCB), Color(0xFF586274)), center), radius = radius * 1.17f, center = center)
    // tick marks around the rim
    repeat(90) { i ->
        val a = i * (2 * PI / 90)
        // 90 ticks, one every 4 degrees, between 1.07 and 1.16 radii on the bezel.
        val dir = Offset(cos(a).toFloat(), sin(a).toFloat())
        val r0 = radius * 1.07f
        val r1 = radius * 1.16f
        drawLine(Color(0x2E000000), center + dir * r0, center + dir * r1, strokeWidth = 1.1f)
    }
    drawCircle(Color(0xFF020306), radius * 1.035f, center)
    drawCircle(Brush.radialGradient(listOf(Color(0xFF121B2C), Color(0xFF03050A)), center, radius), radius = radius, center = center)

    if (active) {
        // dim track with a cyan/violet arc gently pulsing with the phase
        val fill = sin(phase * 2f * PI).toFloat() * 0.06f + 0.42f
        val arcR = radius * 0.7f
        val style = Stroke(radius * 0.07f, cap = StrokeCap.Round)
        // Compose measures angles clockwise from 3 o'clock, so the track starts at 135° (lower
        // left) and ends at 45° (lower right), leaving a gap at the bottom.
        drawArc(
            Color(0x1FFFFFFF), 135f, 270f, false,
            topLeft = center - Offset(arcR, arcR),
            size = Size(2f * arcR, 2f * arcR),
            style = style,
        )
        drawArc(
            Brush.sweepGradient(listOf(CYAN, VIOLET, CYAN), center),
            135f, fill * 270f, false,
            topLeft = center - Offset(arcR, arcR),
            size = Size(2f * arcR, 2f * arcR),
            style = style,
        )
    }

    // zone dots around the rim, starting at the top
    repeat(lv.size) { i ->
        val a = (i * 360.0 / lv.size - 90) * (PI / 180)
        // Angles start at -90°, so dot 0 is at the top and the rest follow clockwise; the
        // display's 8 cells are 45° apart.
        val pos = center + Offset(cos(a).toFloat(), sin(a).toFloat()) * (radius * 0.87f)
        val level = lv[i]
        // Dot 0 is warm and the others cyan; with the levels 100, 100, 100, 0, … the top three
        // dots light up.
        if (level > 0.01f && active) {
            val dotColor = if (i == 0) WARM else CYAN
            drawCircle(Brush.radialGradient(listOf(dotColor.copy(alpha = 0.55f * level), Color.Transparent), pos, radius * 0.16f), radius = radius * 0.16f, center = pos)
            drawCircle(dotColor.copy(alpha = 0.35f + 0.65f * level), radius * 0.045f, pos)
        } else {
            drawCircle(Color(0x22FFFFFF), radius * 0.035f, pos)
        }
    }

    if (active) {
        // warm center lamp and indicator bars (active only)
        drawCircle(Brush.radialGradient(listOf(WARM_CORE, WARM, Color.Transparent), center - Offset(0f, radius * 0.08f), radius * 0.2f), radius = radius * 0.2f, center = center - Offset(0f, radius * 0.08f))
        drawRoundRect(Color(0x99FFFFFF), topLeft = center + Offset(-radius * 0.22f, radius * 0.2f), size = Size(radius * 0.44f, radius * 0.055f), cornerRadius = CornerRadius(radius * 0.03f))
        drawRoundRect(Color(0x44FFFFFF), topLeft = center + Offset(-radius * 0.14f, radius * 0.31f), size = Size(radius * 0.28f, radius * 0.045f), cornerRadius = CornerRadius(radius * 0.03f))
    }
    // glossy top-left rim highlight
    drawArc(
        Brush.linearGradient(listOf(Color(0x33FFFFFF), Color.Transparent), center - Offset(radius, radius), center),
        200f, 70f, false,
        topLeft = center - Offset(radius * 0.93f, radius * 0.93f),
        size = Size(radius * 1.86f, radius * 1.86f),
        style = Stroke(radius * 0.05f, cap = StrokeCap.Round),
    )
}

// ── Fallback: minimal interior + generic mark ───────────────

private fun DrawScope.generic(w: Float, h: Float, on: Boolean, phase: Float) {
    val c = Offset(w / 2, h / 2)
    val s = h * 0.34f
    repeat(4) { i ->
        val y = c.y - s / 2 + s * (i + 0.5f) / 4
        // Four rib lines per side at quarter heights of the square, running from 8% of the width
        // to the square's edge and from its far edge to 92%.
        drawLine(Color(0x33FFFFFF), Offset(w * 0.08f, y), Offset(c.x - s / 2, y), strokeWidth = 1.2f)
        drawLine(Color(0x33FFFFFF), Offset(c.x + s / 2, y), Offset(w * 0.92f, y), strokeWidth = 1.2f)
    }
    drawRoundRect(
        Brush.linearGradient(listOf(Color(0xFF243049), Color(0xFF151C2B)), c - Offset(s / 2, s / 2), c + Offset(s / 2, s / 2)),
        topLeft = c - Offset(s / 2, s / 2), size = Size(s, s), cornerRadius = CornerRadius(s * 0.14f),
    )
    drawRoundRect(Color(0x44FFFFFF), topLeft = c - Offset(s / 2, s / 2), size = Size(s, s), cornerRadius = CornerRadius(s * 0.14f), style = Stroke(1.2f))
    if (on) { // travel dot sweeping the rib
        // The dot slides along the second rib, from the left margin (phase 0) to the square's edge
        // (phase 1); the fixed phase 0.3 places it 30% of the way.
        val x = lerp(w * 0.08f, c.x - s / 2, phase)
        drawCircle(Brush.radialGradient(listOf(CYAN.copy(alpha = 0.9f), Color.Transparent), Offset(x, c.y - s / 2 + s * 1.5f / 4), 8f), radius = 8f, center = Offset(x, c.y - s / 2 + s * 1.5f / 4))
    }
    val led = c + Offset(s * 0.22f, -s * 0.22f)
    drawCircle(if (on) WARM else Color(0xFF3A4458), radius = s * 0.07f, center = led)
    if (on) drawCircle(Brush.radialGradient(listOf(WARM.copy(alpha = 0.6f), Color.Transparent), led, s * 0.3f), radius = s * 0.3f, center = led)
}

/**
 * Interpolates the red, green and blue channels linearly and sets alpha to 1, dropping both
 * inputs' alpha; callers apply their own alpha afterwards with copy.
 */
private fun lerpColor(a: Color, b: Color, t: Float) = Color(lerp(a.red, b.red, t), lerp(a.green, b.green, t), lerp(a.blue, b.blue, t), 1f)
