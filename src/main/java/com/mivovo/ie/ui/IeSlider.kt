package com.mivovo.ie.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Track position 0..1 under pointer [x], keeping half a bead of room at each end. */
internal fun frac(x: Float, trackWidth: Float, beadPx: Float): Float =
    ((x - beadPx / 2f) / (trackWidth - beadPx).coerceAtLeast(1f)).coerceIn(0f, 1f)

/** The whole value at track position [f] of a [span]-wide range starting at [min]. */
internal fun valueOf(min: Int, span: Int, f: Float): Int = min + (f * span).roundToInt()

/**
 * The app's slider over the whole values [min]..[max]: a drag reports each step to
 * [onValueChange]; a release, a tap or an accessibility set reports the value to [onValueChange]
 * and then to [onValueChangeFinished]. [warm] fills it amber, [glow] adds a halo to the fill,
 * [showValue] prints the value at its end.
 */
@Composable
fun IeSlider(
    value: Int,
    modifier: Modifier = Modifier,
    min: Int = 0,
    max: Int = 100,
    enabled: Boolean = true,
    warm: Boolean = false,
    glow: Boolean = false,
    showValue: Boolean = false,
    onValueChange: (Int) -> Unit = IeSliderNoOp,
    onValueChangeFinished: (Int) -> Unit = IeSliderNoOp,
) {
    val span = (max - min).coerceAtLeast(1)
    val bead = 26.dp
    val drag = remember { mutableStateOf<Float?>(null) }
    val hold = remember { mutableStateOf(((value - min).toFloat() / span).coerceIn(0f, 1f)) }
    // A new value from the caller moves the knob, unless a finger holds it.
    LaunchedEffect(value, min, max) {
        if (drag.value == null) hold.value = ((value - min).toFloat() / span).coerceIn(0f, 1f)
    }
    val onChange = rememberUpdatedState(onValueChange)
    val onCommit = rememberUpdatedState<(Int) -> Unit> { v -> onValueChange(v); onValueChangeFinished(v) }
    val f = drag.value ?: hold.value
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .weight(1f)
                .height(bead + 10.dp)
                .semantics {
                    progressBarRangeInfo = ProgressBarRangeInfo(value.toFloat(), min.toFloat()..max.toFloat())
                    if (enabled) setProgress(action = IeSliderSnap(min, max, span, hold, onCommit))
                }
                .then(
                    if (!enabled) Modifier else Modifier
                        .pointerInput(min, max) {
                            detectTapGestures(onTap = IeSliderTapTo(this, bead, min, span, hold, onCommit))
                        }
                        .pointerInput(min, max) {
                            detectHorizontalDragGestures(
                                onDragStart = IeSliderDragUpdate(size.width.toFloat(), bead.toPx(), drag),
                                onDragEnd = IeSliderDragEnd(drag, hold, onCommit, min, span),
                                onDragCancel = IeSliderDragCancel(drag),
                                onHorizontalDrag = IeSliderDragChange(size.width.toFloat(), bead.toPx(), drag, onChange, min, span),
                            )
                        }
                )
                .drawBehind {
                    val a = if (enabled) 1f else 0.4f
                    val r = bead.toPx() / 2f
                    val th = 8.dp.toPx()
                    val cy = size.height / 2f
                    val x = r + (size.width - 2 * r) * f
                    drawRoundRect(Ie.well, Offset(0f, cy - th / 2f), Size(size.width, th), CornerRadius(th / 2f), alpha = a)
                    val fill = if (warm) Ie.warm else Ie.pulse
                    if (glow) drawLine(fill, Offset(r / 2f, cy), Offset(x, cy), th * 2.4f, StrokeCap.Round, alpha = 0.25f * a)
                    drawRoundRect(fill, Offset(0f, cy - th / 2f), Size(x, th), CornerRadius(th / 2f), alpha = a)
                    drawCircle(Color.Black.copy(alpha = 0.25f), r, Offset(x, cy + 1.5f), alpha = a)
                    drawCircle(Color.White, r - 1f, Offset(x, cy), alpha = a)
                }
        )
        if (showValue) {
            Text(
                valueOf(min, span, f).toString(), style = Ie.head, color = Ie.text,
                textAlign = TextAlign.End, modifier = Modifier.width(48.dp).padding(start = 8.dp),
            )
        }
    }
}
