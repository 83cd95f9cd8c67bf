package com.mivovo.ie.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Selectable preset tile: the value on top, its name below, amber-tinted when selected.
@Composable
private fun Preset(name: String, value: String, modifier: Modifier, selected: Boolean, onClick: () -> Unit) {
    // Padding comes last so the glass fill, border and press area all cover the padded tile. The
    // unselected border stays as a transparent stroke, so the chain is the same in both states.
    Column(modifier.pressable(bounce = true, onClick = onClick)
        .glass(16.dp, if (selected) Ie.amber.copy(.16f) else null)
        .border(1.dp, if (selected) Ie.amber.copy(.5f) else Color.Transparent, RoundedCornerShape(16.dp))
        .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = if (selected) Ie.amberText else Ie.text,
            style = Ie.head.copy(fontSize = 15.sp))
        // Only the value text turns amber; the name stays dim in both states.
        Text(name, color = Ie.dim, style = Ie.small)
    }
}
