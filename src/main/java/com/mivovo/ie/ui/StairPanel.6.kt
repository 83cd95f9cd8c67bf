package com.mivovo.ie.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live

// === Live tiles ===

@Composable
private fun NowTiles(live: Live) {
    val st = stairView(live)
    // Highest power reading seen so far; the power bar is scaled against it.
    val peak = remember { mutableIntStateOf(1) }
    // The peak only ever rises, and restarts at 1 when this leaves composition.
    if (st.w > peak.intValue) peak.intValue = st.w
    // st.col counts from 1; a zero or out-of-range value falls back to amber.
    val stripColor = SK.COLORS.getOrElse(st.col - 1) { Ie.amber }
    val steps = stairStepCount(st)

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        Tile("Power draw", "${st.w} W", Modifier.weight(1f), content = {
            Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Ie.well), contentAlignment = Alignment.TopStart) {
                // Fill is the current reading over the peak, so it stays within the track: 150 W
                // against a 600 W peak fills a quarter.
                Box(Modifier.fillMaxWidth(if (peak.intValue > 0) st.w.toFloat() / peak.intValue else 0f).height(3.dp).clip(RoundedCornerShape(2.dp)).background(stripColor))
            }
        })
        // Stairs-only mode counts against the step count, any other mode against st.pl.
        Tile("Lit now", "${st.lc} / ${if (SK.stairsOnly(st.mode)) steps else st.pl}", Modifier.weight(1f))
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Per-step pace times st.pl, over 1000: pu 250 with pl 12 shows "3.0s".
        Tile("Learned pace",
            "%.1fs ↑ · %.1fs ↓".format(st.pu * st.pl / 1000f, st.pd * st.pl / 1000f),
            Modifier.weight(1f), highlight = true)
        Tile("Walks today", st.wtd.toString(), Modifier.weight(1f))
    }
    Text("Step channels carry brightness only, so they always show warm white. The railing strip shows your chosen colour.",
        style = Ie.small, color = Ie.faint)
}
