package com.mivovo.ie.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Segmented control: a row of selectable segments with an animated highlight
// behind the selected one.
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().height(46.dp).glass(23.dp).padding(4.dp)
    ) {
        // The inner padding is already removed from maxWidth, so a 320dp control with three
        // options gives (320 - 8) / 3 = 104dp per segment.
        val itemWidth = maxWidth / options.size
        // The highlight springs to the selected segment's left edge, so selected 2 slides it to
        // 208dp.
        val offsetX by animateDpAsState(
            targetValue = itemWidth * selected,
            animationSpec = spring(dampingRatio = 0.8f, stiffness = 500f),
            label = "seg"
        )
        // Drawn before the Row so it stays behind the labels; equal weights keep its width
        // matching each segment.
        Box(
            modifier = Modifier.offset(x = offsetX).width(itemWidth).fillMaxHeight()
                .clip(RoundedCornerShape(19.dp)).background(Ie.pulse).gloss()
        )
        Row(modifier = Modifier.fillMaxWidth().fillMaxHeight(), verticalAlignment = Alignment.Top) {
            options.forEachIndexed { i, label ->
                val textColor by animateColorAsState(if (i == selected) Ie.onAccent else Ie.dim, label = "segc")
                Box(
                    modifier = Modifier.weight(1f).fillMaxHeight()
                        .pressable(haptic = true, onClick = remember(onSelect, i) { { onSelect(i) } }),
                    contentAlignment = Alignment.Center
                ) { Text(label, style = Ie.head.copy(fontSize = 14.sp), color = textColor) }
            }
        }
    }
}
