package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
    // Local copy of the value, so the header label follows a drag before anything is committed.
    var shown by remember { mutableIntStateOf(value) }
    // Resyncs whenever the caller's value changes, overwriting any uncommitted drag value.
    LaunchedEffect(value) { shown = value }
    GlassCard(Modifier.fillMaxWidth().enter(4)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(icon, color = Ie.amber, tint = Ie.amber.copy(alpha = 0.16f), size = 36.dp, iconSize = 12.dp)
            Spacer(Modifier.width(12.dp))
            Text(title, style = Ie.head, color = Ie.text, modifier = Modifier.weight(1f))
            Text(fmt(shown), style = Ie.title, color = Ie.amberText)
        }
        Spacer(Modifier.height(14.dp))
        // Each drag step updates the label and the optional live callback. On release, onCommit
        // gets the last dragged value held in shown, not the value parameter.
        IeSlider(value = value, min = range.first, max = range.last,
            warm = warm,
            onValueChange = { shown = it; onLive?.invoke(it) },
            onValueChangeFinished = { onCommit(shown) })
    }
}

@Composable
fun PrimaryB(text: String, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // When disabled, the press modifier is left out, so the button still draws but ignores taps.
    Box(
        Modifier.fillMaxWidth().height(54.dp).cushion(Ie.amberDeep, shape)
            .then(if (enabled) Modifier.press(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The box height is fixed at 54dp, so long text stays on one line and is ellipsized.
        Text(text, style = Ie.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
