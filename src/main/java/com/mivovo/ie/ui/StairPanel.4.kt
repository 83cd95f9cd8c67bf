package com.mivovo.ie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable private fun SensorRow(name: String, active: Boolean, stuck: Boolean, col: Color) {
    // Stuck overrides triggered, so a stuck sensor always shows orange.
    val c by animateColorAsState(
        if (stuck) StairColours.org
        else if (active) col else Ie.well, label = "sensor")
    Row(Modifier.fillMaxWidth().padding(vertical=12.dp), verticalAlignment=Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(12.dp))
        Text(name, Modifier.weight(1f), color=Ie.text, style=Ie.text15)
        Text(
            if (stuck) "Stuck — check it"
            else if (active) "Triggered" else "Clear",
            color=if (stuck) StairColours.org
                else if (active) col else Ie.faint,
            style=Ie.text15)
    }
}

@Composable private fun HoldRow(holdMs: Long, early: Boolean) {
    // Keyed on holdMs, so a new hold length restarts the countdown from the current time.
    val start = remember(holdMs) { System.currentTimeMillis() }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks every 200 ms. When early becomes true the effect restarts and stops ticking, freezing
    // the count.
    LaunchedEffect(early) {
        if (early) return@LaunchedEffect
        while (true) { now = System.currentTimeMillis(); delay(200) }
    }
    // Clamped so a clock set backwards cannot push elapsed below zero.
    val elapsed = (now - start).coerceAtLeast(0)
    // Ceiling so it never reads "0 s" while the timer still has time.
    val secs = ((holdMs - elapsed + 999) / 1000).toInt()
    Row(Modifier.fillMaxWidth().padding(vertical=12.dp), verticalAlignment=Alignment.CenterVertically) {
        Text(if (early) "Turning off" else "Turning off in",
            Modifier.weight(1f), color=Ie.text, style=Ie.text15)
        // Once elapsed passes holdMs, secs goes to zero or below, so it shows "now". For example,
        // with holdMs 5000, elapsed 4001 gives 1s and elapsed 5000 gives now.
        Text(if (early) "Early — clean exit" else if (secs>0) "${secs}s" else "now",
            color=StairColours.org, style=Ie.head.copy(fontSize=15.sp))
    }
}
