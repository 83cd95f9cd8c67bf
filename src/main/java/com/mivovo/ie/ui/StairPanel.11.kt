package com.mivovo.ie.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Grid of 4 x 6 colour swatches; reports the 1-based number of the swatch the user picks
// and gives the selected one an animated ring.
@Composable
private fun ColourGrid(
    selected: Int,
    onPick: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        repeat(4) { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                repeat(6) { col ->
                    val colour = row * 6 + col + 1
                    // Swatch numbers run 1 to 24 and map to index colour - 1; row 2, col 3 gives
                    // index 15 and number 16, so SK.COLORS needs at least 24 entries.
                    val color = SK.COLORS[row * 6 + col]
                    // A selected value outside 1..24 rings no swatch; a changed selection grows
                    // the new ring and shrinks the old with the spring.
                    val ring by animateDpAsState(
                        if (colour == selected) 3.dp else 0.dp,
                        spring(), label = "ring"
                    )
                    // Dark ring on light swatches, white ring on dark ones
                    val luma = (color.red * 0.299f + color.green * 0.587f + color.blue * 0.114f)
                    // The weights sum to 1, so luma stays in 0..1 for channels in 0..1.
                    val ringColor = if (luma > 0.55f) Color(0xFF10141C) else Color.White
                    // Clip comes before background so the fill is circular; weight plus
                    // aspectRatio keeps each swatch square.
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .pressable(haptic = true, onClick = { onPick(colour) })
                            .clip(CircleShape)
                            .background(color)
                            .border(1.dp, Ie.edge, CircleShape)
                            .border(ring, ringColor, CircleShape)
                    )
                }
            }
        }
    }
}
