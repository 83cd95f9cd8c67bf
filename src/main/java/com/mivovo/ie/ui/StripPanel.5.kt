package com.mivovo.ie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Tappable chip showing a colour dot, a small label and the colour's name, with a palette icon at
 * the end.
 */
@Composable
private fun ColourChip(label: String, rgb: Int, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier = modifier
            .height(52.dp)
            .pressable(onClick = onClick)
            .glass(16.dp)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The faint translucent ring outlines the dot.
        Box(
            Modifier.size(30.dp).clip(CircleShape).background(composeColour(rgb))
                .border(1.dp, Color(0x33FFFFFF), CircleShape)
        )
        Spacer(Modifier.width(10.dp))
        // The weight gives the text column all leftover width, so a long colour name ellipsizes on
        // one line instead of pushing the icon out of the row.
        Column(Modifier.weight(1f)) {
            Text(label, color = Ie.faint, style = Ie.small.copy(fontSize = 11.sp))
            Text(
                colourName(rgb),
                color = Ie.text,
                style = Ie.small.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        // A null description marks the icon as decorative; the label and colour name carry the
        // meaning.
        Icon(Ico.palette, null, modifier = Modifier.size(18.dp), tint = Ie.dim)
    }
}

/** A wrapping row of tappable colour swatches; the selected one gets a thicker white ring. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SwatchRow(colours: List<Int>, selected: Int?, onPick: (Int) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null selection highlights nothing, and if the list repeats the selected value, every
        // copy gets the thick ring.
        colours.forEach { c ->
            val isSel = selected != null && c == selected
            Box(
                Modifier
                    .size(34.dp)
                    .pressable(haptic = true, onClick = { onPick(c) })
                    .clip(CircleShape)
                    .background(composeColour(c))
                    .border(
                        if (isSel) 3.dp else 1.dp,
                        if (isSel) Color.White else Color(0x33FFFFFF),
                        CircleShape
                    )
            )
        }
    }
}
