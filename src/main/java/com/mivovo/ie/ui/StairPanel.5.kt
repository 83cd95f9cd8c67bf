package com.mivovo.ie.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.Live
import kotlinx.coroutines.delay
import kotlin.math.max

@Composable
private fun TraceCard(live: Live) {
    // The loop below starts only once, so it reads the latest live values through this holder
    // rather than restarting each time they change.
    val cur = rememberUpdatedState(live)
    val trace = remember { mutableStateOf(IntArray(60)) } // 0 idle 1 top 2 bottom 3 active
    LaunchedEffect(Unit) {
        delay(1000)
        while (true) {
            // A fresh array is assigned on each tick so the state sees a new value and the canvas
            // redraws.
            val arr = IntArray(60)
            // Shifts history one slot right; index 0 is the newest second and the 60th second is
            // dropped.
            System.arraycopy(trace.value, 0, arr, 1, 59)
            val c = cur.value
            // When several flags are set, top wins over bottom, which wins over active.
            arr[0] = when {
                c.num("top") == 1 -> 1
                c.num("bot") == 1 -> 2
                c.num("act") == 1 -> 3
                else -> 0
            }
            trace.value = arr
            delay(1000)
        }
    }
    // "col" is treated as 1-based, so the default 3 reads index 2; an out-of-range value falls
    // back to amber.
    val strip = SK.COLORS.getOrElse(live.num("col", 3) - 1) { Ie.amber }
    GlassCard(Modifier.fillMaxWidth()) {
        Canvas(Modifier.fillMaxWidth().height(22.dp)) {
            val slot = size.width / 60f
            for (i in 0 until 60) {
                // Every non-idle code is drawn in the same strip colour.
                val v = trace.value[i]; if (v == 0) continue
                // Bars keep at least 2px width on narrow canvases and leave a 0.5px gap between
                // slots.
                drawRect(
                    strip, androidx.compose.ui.geometry.Offset(i * slot, 0f),
                    androidx.compose.ui.geometry.Size(max(2f, slot - 0.5f), size.height)
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            Legend(StairColours.top, "Top sensor"); Spacer(Modifier.width(12.dp))
            Legend(StairColours.bot, "Bottom sensor"); Spacer(Modifier.width(12.dp))
            Legend(strip, "Lit")
        }
    }
}

@Composable
private fun Legend(c: Color, label: String) {
    val style: TextStyle = Ie.small.copy(fontSize = 11.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c)); Spacer(Modifier.width(5.dp))
        Text(label, color = Ie.faint, style = style)
    }
}
