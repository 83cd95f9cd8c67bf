package com.mivovo.ie.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Brand intro — the "IE" mark draws itself with focused ease-out
 * strokes and the wordmark's strokes write on beneath it. Drawn on a
 * plain Canvas. ~2.1 s; [quick] skips the build; tap skips; reduce-motion
 * ends it on the first frame.
 */
@Composable
fun BrandIntro(quick: Boolean = false, onDone: () -> Unit) {
    // Animators are disabled when the system animation scale is zero. onDone runs from an effect
    // rather than during composition, and nothing is drawn.
    if (!ValueAnimator.areAnimatorsEnabled()) {
        LaunchedEffect(Unit) { onDone() }
        return
    }
    val t = remember { Animatable(0f) }
    val out = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()

    // Tap-to-skip. snapTo cancels any animateTo running on t, so the timeline effect stops there
    // and the full mark shows before the fade.
    fun finish(): Job = scope.launch {
        t.snapTo(1f)
        out.animateTo(0f, tween(360, easing = FastOutSlowInEasing))
        onDone()
    }

    LaunchedEffect(Unit) {
        if (!quick) {
            // Full run is 1500 + 260 + 380 = 2140 ms; quick is 250 + 320 = 570 ms.
            t.animateTo(1f, tween(1500, easing = LinearEasing))
            delay(260)
        } else {
            t.snapTo(1f)
            delay(250)
        }
        out.animateTo(0f, tween(if (quick) 320 else 380, easing = FastOutSlowInEasing))
        onDone()
    }
    // Resolve the wordmark paths once rather than on every animation frame.
    val word = remember { Wordmark.paths() }

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                alpha = out.value
                // Settle from a subtle 6% zoom into rest on finish.
                val scale = 1f + 0.06f * (1f - out.value)
                scaleX = scale
                scaleY = scale
            }
            .pointerInput(Unit) { detectTapGestures { finish() } },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) { drawIntro(t.value, word) }
    }
}

/** Local 0-1 progress of [t] inside window [a, b]. */
private fun ph(t: Float, a: Float, b: Float): Float =
    ((t - a) / (b - a)).coerceIn(0f, 1f)

private val NIGHT = Color(0xFF080B11)
private val INK = Color(0xFFEEF2F7)
private val CYAN = Color(0xFF3FD8FF)
private val VIOLET = Color(0xFFA98BFF)
private val AMBER = Color(0xFFFFB547)

private fun DrawScope.drawIntro(t: Float, word: Wordmark.Laid) {
    drawRect(NIGHT)
    val w = size.width
    val h = size.height
    // Center sits at 44% of the height, above the middle, to leave room for the wordmark.
    val center = Offset(w / 2f, h * 0.44f)

    // Soft brand glow under the mark.
    val glow = FastOutSlowInEasing.transform(ph(t, 0.0f, 0.5f))
    drawCircle(
        brush = Brush.radialGradient(
            listOf(
                CYAN.copy(alpha = 0.16f * glow),
                VIOLET.copy(alpha = 0.06f * glow),
                Color.Transparent,
            ),
            center = center,
            radius = minOf(w, h) * 0.75f,
        ),
        radius = minOf(w, h) * 0.75f,
        center = center,
    )

    // The IE mark: a 69.3-unit em-square, drawn in its own units then
    // settled to the center.
    val scale = minOf(w, h) * 0.38f / 69.3f
    // Places the mark-unit point (49.875, 50.35) on center after scaling.
    val topLeft = Offset(
        (center.x - 49.875f * scale),
        (center.y - 50.350002f * scale),
    )
    // Translate first, then scale about the origin, so mark units are multiplied by scale before
    // the offset.
    withTransform({
        translate(topLeft.x, topLeft.y)
        scale(scale, scale, pivot = Offset.Zero)
    }) {
        // 1. Cyan→violet arc sweeps on.
        val arcP = FastOutSlowInEasing.transform(ph(t, 0.0f, 0.42f))
        // With a round cap, a zero sweep would still leave a dot.
        if (arcP > 0f) {
            // A negative sweep runs counterclockwise; 320° leaves a 40° gap.
            drawArc(
                brush = Brush.linearGradient(listOf(CYAN, VIOLET), Offset(29f, 34f), Offset(87f, 88f)),
                startAngle = 0f, sweepAngle = -320f * arcP, useCenter = false,
                topLeft = Offset(39f, 40f), size = Size(40f, 40f),
                style = Stroke(width = 10f, cap = StrokeCap.Round),
            )
        }
        // 2. Ink bar grows up.
        val barP = FastOutSlowInEasing.transform(ph(t, 0.10f, 0.42f))
        if (barP > 0f) {
            // The bottom stays at y = 85; at full progress the top reaches y = 35.
            val barH = 50f * barP
            drawRoundRect(
                color = INK,
                topLeft = Offset(15.75f, 85f - barH),
                size = Size(10.5f, barH),
                cornerRadius = CornerRadius(5.25f),
            )
        }
        // 3. Pulse line draws with a bright cyan travel head.
        val lineP = ph(t, 0.36f, 0.62f)
        if (lineP > 0f) {
            val meas = PathMeasure()
            meas.setPath(Mark.pulse, false)
            val seg = Path()
            // startWithMoveTo is true so the segment does not join the previous point.
            meas.getSegment(
                0f,
                meas.length * FastOutSlowInEasing.transform(lineP),
                seg,
                true,
            )
            drawPath(
                seg, INK,
                style = Stroke(width = 5.5f, cap = StrokeCap.Round, join = StrokeJoin.Miter),
            )
            // The travel head disappears once the line is complete.
            if (lineP < 1f) {
                val tip = meas.getPosition(
                    meas.length * FastOutSlowInEasing.transform(lineP),
                )
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(CYAN.copy(alpha = 0.9f), Color.Transparent),
                        center = tip, radius = 7f,
                    ),
                    radius = 7f, center = tip,
                )
            }
        }
        // 4. Amber node lands with an expanding pulse ring that
        // fades as it spreads (stroke r 7→33, alpha 0.45→0).
        val nodeP = ph(t, 0.58f, 0.72f)
        if (nodeP > 0f) {
            val node = Offset(21f, 22.5f)
            // The glow follows the node in, then dims slightly as the
            // build ends.
            val breathe = if (t < 0.8f) nodeP
            else 1f - 0.35f * ph(t, 0.8f, 1.0f)
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(AMBER.copy(alpha = 0.7f * breathe), Color.Transparent),
                    center = node, radius = 17f,
                ),
                radius = 17f, center = node,
            )
            val ringP = ph(t, 0.62f, 1.0f)
            // Skips both ends: at 0 a full-alpha ring would pop in, and at 1 alpha is 0.
            if (ringP in 0.001f..0.999f) {
                drawCircle(
                    color = AMBER.copy(alpha = 0.45f * (1f - ringP)),
                    radius = 7f + 26f * ringP,
                    center = node,
                    style = Stroke(width = 1.2f),
                )
            }
            drawCircle(
                color = AMBER,
                radius = 6.8f * EaseOutBack.transform(nodeP),
                center = node,
            )
        }
    }

    // 5. The wordmark writes on beneath the mark: each glyph's paths are
    // trimmed to their drawn fraction, glyphs staggered left to right.
    val wordP = ph(t, 0.60f, 0.98f)
    if (wordP > 0f) {
        val s = minOf(w, h) * 0.045f
        val k = s / 100f
        // The extra 19 units are half of the 19-unit stroke on each side, matching the 9.5 shift
        // below.
        val wTotal = (word.width + 19f) * k
        val wLeft = center.x - wTotal / 2f
        // Sit just below the mark's em-square.
        val baseY = center.y + scale * 69.3f / 2f + s * 1.6f
        withTransform({
            translate(wLeft + 9.5f * k, baseY)
            scale(k, k, pivot = Offset.Zero)
        }) {
            word.glyphs.forEachIndexed { i, glyph ->
                // Glyphs start staggered across the first half of the
                // phase; each takes half of it to write on.
                val glyphCount = word.glyphs.size
                // With 4 glyphs the starts are 0, 0.125, 0.25 and 0.375, and the last finishes at
                // 0.875. An empty glyph list never runs this, so there is no division by zero.
                val start = i * 0.5f / glyphCount
                val p = FastOutSlowInEasing.transform(
                    ph(wordP, start, start + 0.5f),
                )
                // Acts as continue: later glyphs start later, so their paths are not built.
                if (p <= 0f) return@forEachIndexed
                glyph.forEach { glyphPath ->
                    val m = PathMeasure()
                    m.setPath(glyphPath, false)
                    val seg = Path()
                    m.getSegment(0f, m.length * p, seg, true)
                    drawPath(
                        seg, INK.copy(alpha = 0.92f),
                        style = Stroke(
                            width = 19f,
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
            }
        }
    }
}
