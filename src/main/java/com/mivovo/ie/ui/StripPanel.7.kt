package com.mivovo.ie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp

internal fun colourSheetLambda38(state: MutableFloatState): Float = state.floatValue

internal fun colourSheetLambda41(state: MutableFloatState): Float = state.floatValue

fun colourSheetLambda44(state: MutableIntState): Int = state.intValue

// Builds a fully bright colour from the hue and saturation bars and stores it as 0xRRGGBB.
fun colourSheetFromBars(
    hue: MutableFloatState,
    saturation: MutableFloatState,
    rgb: MutableIntState
) {
    // HSVToColor returns ARGB with alpha 0xFF, and masking keeps only the RGB bytes.
    colourSheetLambda45(
        rgb,
        android.graphics.Color.HSVToColor(
            floatArrayOf(colourSheetLambda38(hue), colourSheetLambda41(saturation), 1f)
        ) and 0xffffff
    )
}

@Composable
private fun GradientBar(
    colours: List<Color>,
    value: Float,
    label: String,
    onChange: (Float) -> Unit
) {
    // pointerInput(Unit) blocks never restart, so they read onChange through this holder to always
    // call the newest callback.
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
                    progressBarRangeInfo = ProgressBarRangeInfo(value, 0f..1f)
                    contentDescription = label
                    // Accessibility adjustments are clamped like touch input, and returning true
                    // reports the action as handled.
                    setProgress { target ->
                        latest.value(target.coerceIn(0f, 1f))
                        true
                    }
                }
                .pointerInput(Unit) {
                    detectTapGestures { offset ->
                        latest.value(at(offset.x, size.width.toFloat(), thumbSize.toPx() / 2))
                    }
                }
                .pointerInput(Unit) {
                    // Consuming each move stops other handlers from also acting on the drag.
                    detectDragGestures { change, _ ->
                        change.consume()
                        latest.value(at(change.position.x, size.width.toFloat(), thumbSize.toPx() / 2))
                    }
                }
        )
        // The thumb travels from 0 to width minus thumbSize, so it stays inside the bar at both
        // ends; a 300dp bar at value 0.5 puts it at x = 135dp. The 2dp y offset centres the 30dp
        // thumb in the 34dp bar, and the white 3dp ring over the 4dp dark one leaves a 1dp dark
        // outline.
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
