package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Labelled slider row whose readout tracks the drag, while only onCommit is meant to persist the
 * chosen value.
 */
@Composable
private fun TuneRow(
    label: String,
    value: Int,
    range: IntRange,
    fmt: (Int) -> String,
    onLive: ((Int) -> Unit)? = null,   // streaming feedback while the drag is in flight (tuning)
    onCommit: (Int) -> Unit
) {
    // The shown value follows the slider directly and is reset whenever the incoming value changes.
    var shown by remember(label) { mutableIntStateOf(value) }
    // remember is keyed on label alone, so without this a new value for the same label would leave
    // a stale readout.
    LaunchedEffect(value) { shown = value }
    Column(Modifier.padding(vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = Ie.text, style = Ie.text15, modifier = Modifier.weight(1f))
            Text(fmt(shown), color = Ie.cyan, style = Ie.head.copy(fontSize = 15.sp))
        }
        Spacer(Modifier.height(10.dp))
        // The slider is fed the incoming value, not shown. Both handlers set shown first so the
        // readout matches the thumb before the parent answers.
        IeSlider(value = value, min = range.first, max = range.last, onValueChange = { v -> shown = v; onLive?.invoke(v) },
            onValueChangeFinished = { v -> shown = v; onCommit(v) })
    }
}
