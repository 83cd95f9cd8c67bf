package com.mivovo.ie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* A drive pad: icon badge, optional walking light, label and sub line. It only reacts to
   clicks while enabled and is drawn dimmed otherwise. */
@Composable
private fun WalkButton(
    icon: ImageVector, label: String, sub: String,
    colours: Pair<Color, Color>, enabled: Boolean, modifier: Modifier = Modifier,
    dot: Color? = null, onClick: () -> Unit,
) {
    GlassCard(
        modifier = modifier.height(112.dp),
        padding = 12.dp,
        onClick = if (enabled) onClick else null,
    ) {
        // The icon badge and the walking light share the top row.
        Row(verticalAlignment = Alignment.Top) {
            // The disabled badge is a gradient with two identical stops, so both branches yield a
            // Brush.
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .background(
                        if (enabled) Brush.linearGradient(listOf(colours.first, colours.second))
                        else Brush.linearGradient(listOf(Ie.well, Ie.well)),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    icon, contentDescription = label, modifier = Modifier.size(22.dp),
                    tint = if (enabled) Color.White else Ie.faint,
                )
            }
            // The weighted spacer pushes the walking light to the right edge of the row.
            Spacer(Modifier.weight(1f))
            // The walking light is only drawn for sensor lanes.
            val lit by animateColorAsState(dot ?: Ie.well, label = "walkdot")
            // The colour animation runs on every composition, even for lanes that show no light.
            // The light appears whenever sub ends with "sensor", even when dot is null, and then
            // fades to Ie.well.
            if (sub.endsWith("sensor")) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(lit))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(label, style = Ie.head, color = if (enabled) Ie.text else Ie.faint)
        // Sub is limited to one line inside the fixed 112dp card.
        Text(sub, style = Ie.small.copy(fontSize = 11.sp), color = Ie.faint, maxLines = 1)
    }
}
