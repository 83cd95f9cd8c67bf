package com.mivovo.ie.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

// Draws single-line text and shrinks its font size until the text fits its width
// or the size drops to 14 or below; the text is only drawn once the size has settled.
@Composable
fun FitText(
    text: String,
    style: TextStyle,
    color: Color,
) {
    // Keyed on text, so a new string restarts from the style's full size.
    var fontSize by remember(text) { mutableStateOf(style.fontSize) }
    // Hides the oversized intermediate layouts until fitting stops.
    var ready by remember(text) { mutableStateOf(false) }
    Text(
        text = text,
        color = color,
        softWrap = false,
        maxLines = 1,
        style = style.copy(fontSize = fontSize),
        onTextLayout = { layout ->
            when {
                !layout.didOverflowWidth -> ready = true
                // Each shrink triggers a new layout; 20 steps down to 18.4, 16.93, 15.57, 14.33,
                // then 13.18, where it stops.
                fontSize.value > 14f -> fontSize *= 0.92f
                else -> ready = true
            }
        },
        modifier = Modifier.drawWithContent { if (ready) drawContent() },
    )
}
