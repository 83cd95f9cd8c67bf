/*
 * Draws the cached half-resolution background bitmap stretched to the full pixel size it was
 * given, as the draw-behind step returned by IeBackgroundDrawWithCache.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntSize

/** Paints the cached background bitmap stretched over the full area. */
internal class IeBackgroundImage(
    private val img: ImageBitmap,
    private val full: IntSize,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Low filtering interpolates the upscaled pixels.
        drawScope.drawImage(
            img, dstSize = full,
            filterQuality = FilterQuality.Low,
        )
    }
}
