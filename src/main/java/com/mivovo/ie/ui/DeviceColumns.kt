package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * At least two columns, as many as fit at 158dp each;
 * leftover pixels are spread over the first cells.
 */
internal object DeviceColumns : GridCells {
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): List<Int> {
        val min = 158.dp.roundToPx()
        // Spacing is added once because n cells have only n-1 gaps.
        val count = maxOf(2, (availableSize + spacing) / (min + spacing))
        val usable = availableSize - spacing * (count - 1)
        val base = usable / count
        // E.g. usable 670 over 4 columns: 168, 168, 167, 167.
        val rem = usable - base * count
        return List(count) { base + if (it < rem) 1 else 0 }
    }
}
