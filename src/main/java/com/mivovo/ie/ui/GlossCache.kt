/*
 * Builds a white sheen gradient that fades from a tint to transparent over the top 60% of the
 * height, and hands it to GlossDraw. The tint's alpha is 0.22 when Ie.dark is true and 0.30
 * otherwise.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

internal object GlossCache : (CacheDrawScope) -> DrawResult {
    override fun invoke(scope: CacheDrawScope): DrawResult {
        // Building the brush here lets it be reused across frames instead of being recreated on
        // every draw.
        val brush = Brush.verticalGradient(
            listOf(
                Color.White.copy(alpha = if (Ie.dark) 0.22f else 0.30f),
                Color.White.copy(alpha = 0f),
            ),
            endY = scope.size.height * 0.6f,
        )
        return scope.onDrawWithContent(GlossDraw(brush))
    }
}
