package com.mivovo.ie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tappable on/off tile: icon and status dot on top, label and "On"/"Off" below.
@Composable
private fun ToggleTile(
    icon: ImageVector, label: String, on: Boolean, modifier: Modifier, onChange: (Boolean) -> Unit,
) {
    val bg by animateColorAsState(
        if (on) Ie.cyan.copy(alpha = 0.14f) else Ie.card, label = "tt"
    )
    // The tile keeps no state of its own: a tap reports the inverse of `on`, and it only changes
    // look once the caller passes the new value back in.
    Column(
        modifier
            .height(96.dp)
            .pressable(haptic = true) { onChange(!on) }
            .glass(22.dp, bg)
            .let {
                // The outline uses the same 22.dp radius as the glass background so it follows the
                // rounded corners. It is drawn only while on.
                if (on) it.border(
                    1.dp, Ie.cyan.copy(alpha = 0.5f), RoundedCornerShape(22.dp)
                ) else it
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                icon, null, Modifier.size(22.dp),
                tint = if (on) Ie.cyan else Ie.dim
            )
            // Pushes the status dot to the right edge.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (on) Ie.green else Ie.well)
            )
        }
        // Takes the leftover space of the fixed 96.dp height, pushing the label and status text to
        // the bottom.
        Spacer(Modifier.weight(1f))
        Text(
            label,
            color = Ie.text,
            maxLines = 1,
            style = Ie.small.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            if (on) "On" else "Off",
            color = if (on) Ie.cyan else Ie.faint,
            style = Ie.small.copy(fontSize = 11.sp),
        )
    }
}
