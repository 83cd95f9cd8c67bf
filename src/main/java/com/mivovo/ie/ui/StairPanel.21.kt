package com.mivovo.ie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun HoldButton(label: String, modifier: Modifier, onFire: () -> Unit) {
    val scope = rememberCoroutineScope()
    // pointerInput(Unit) never restarts its gesture loop, so the loop reads onFire through this
    // updated state; without it, a later recomposition's callback would be ignored.
    val cb by rememberUpdatedState(onFire)
    var down by remember { mutableStateOf(false) }
    val bg by animateColorAsState(if (down) Ie.cyan.copy(alpha=0.22f) else Ie.card, label="hb")
    Box(modifier.height(52.dp)
        .glass(16.dp, bg)
        .pointerInput(Unit) {
            awaitEachGesture {
                awaitFirstDown()
                down = true
                // onFire runs in its own coroutine, started on press, and the job is cancelled on
                // release.
                val job = scope.launch { cb() }
                // This returns null when the gesture is cancelled rather than lifted; the
                // highlight is still cleared and the job cancelled, but nothing is consumed.
                val up = waitForUpOrCancellation()
                down = false
                job.cancel()
                up?.consume()
            }
        },
        contentAlignment = Alignment.Center) {
        Text(label, color = Ie.text, style = Ie.head, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ModeChip(text: String, enabled: Boolean, active: Boolean, onClick: () -> Unit) {
    // A disabled chip gets the card fill even when active, though its border still turns cyan.
    val bg = when { !enabled -> Ie.card2; active -> Ie.cyan.copy(alpha=0.13f); else -> Color.Transparent }
    val border = if (active) Ie.cyan else Ie.border
    // Clipping before background keeps the fill inside the rounded corners.
    Box(Modifier.clip(RoundedCornerShape(8.dp)).background(bg)
        .border(BorderStroke(1.dp, border), RoundedCornerShape(8.dp))
        .clickable(enabled = enabled, onClick = onClick)
        .padding(vertical=12.dp, horizontal=8.dp),
        contentAlignment = Alignment.Center) {
        Text(text, color = if (enabled) (if (active) Ie.cyan else Ie.text) else Ie.textDim,
             style = Ie.mono, maxLines = 1)
    }
}
