package com.mivovo.ie.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Strip preview.
 *
 * Renders the strip's current effect into a buffer sized to the strip length and draws it,
 * redrawn from the shared clock.
 */
@Composable
private fun StripPreview(state: StripState, lit: Boolean, clock: State<Long>, modifier: Modifier) {
    // Clamping to at least 1 keeps the buffer non-empty, so every sampled index is valid. The cap
    // of 300 bounds the buffer size.
    val len = state.len.coerceIn(1, 300)
    // A fixed 40 cells filling the width, whatever the strip length; each cell samples the buffer.
    val view = 40
    // Reallocated only when the length changes, not on every recomposition or redraw.
    val buf = remember(len) { IntArray(len) }
    Canvas(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0A0D13)),
    ) {
        val now = clock.value // read here so every clock tick redraws the preview
        StripFx.render(
            state.fx,
            buf,
            len,
            frame = (now * StripFx.rate(state.speed)).toLong(),
            nowMs = now,
            a = state.a,
            b = state.b,
        )
        val pad = 6.dp.toPx()
        val gap = 2.dp.toPx()
        // Width minus padding on both sides and the 39 gaps between 40 cells, split evenly.
        val cell = (size.width - pad * 2 - gap * (view - 1)) / view
        val ch = size.height - pad * 2
        // Off = a flat, dim bar.
        val bright = if (lit) StripFx.gamma(state.bri) else 0f
        for (i in 0 until view) {
            // Maps 40 cells onto the buffer by integer division, so s stays below len. With len
            // 10, cell 39 reads 390/40 = 9 and each pixel fills four cells. With len 120, every
            // third pixel is shown.
            val s = (i * len) / view
            // Reversal mirrors the index, so it also stays within 0..len-1.
            val idx = if (state.rev) len - 1 - s else s
            val x = pad + i * (cell + gap)
            if (bright <= 0f) {
                drawRoundRect(
                    color = Color(0xFF1B212B),
                    topLeft = Offset(x, pad), size = Size(cell, ch),
                    cornerRadius = CornerRadius(cell / 3),
                )
            } else {
                val c = composeColour(StripFx.forScreen(buf[idx], bright))
                // The translucent halo is drawn first so the solid cell sits on top. It spreads
                // one gap to each side, so neighbouring halos overlap.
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

@Composable
internal fun EffectTile(effect: Int, state: StripState, selected: Boolean, clock: State<Long>, onClick: () -> Unit) {
    // Same animation as the strip preview, rendered for this tile's effect as a 12-cell thumbnail.
    val n = 12
    // The buffer is 48 long and each of the 12 cells reads every fourth pixel (indices 0, 4, …,
    // 44).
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
            // Uses the same frame formula and speed as the strip preview, so tiles animate in step
            // with it.
            StripFx.render(effect, buf, buf.size, (now * StripFx.rate(state.speed)).toLong(), now, state.a, state.b)
            val pad = 4.dp.toPx()
            val gap = 2.dp.toPx()
            val cell = (size.width - pad * 2 - gap * (n - 1)) / n
            for (i in 0 until n) {
                // Full brightness, regardless of the strip's power or brightness setting.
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
        // effect must be a valid index into NAMES.
        Text(
            StripFx.NAMES[effect],
            style = Ie.small.copy(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            color = if (selected) Ie.cyan else Ie.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
