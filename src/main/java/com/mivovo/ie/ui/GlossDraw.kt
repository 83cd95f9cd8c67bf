/*
 * Draws the content first and then lays the gradient over its top 60%, matching the endY set in
 * GlossCache, so the sheen sits above the content.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

internal class GlossDraw(private val b: Brush) : (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        with(scope) {
            drawContent()
            drawRect(
                brush = b,
                size = Size(size.width, size.height * 0.6f)
            )
        }
    }
}
