/*
 * Renders saved devices as a padded column of rows showing name and firmware, with dividers
 * between them. The firmware shown comes from the live map, looked up by device name, when that
 * map has it.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

/**
 * Reads live.value during composition, so a change to the live map recomposes the list.
 */
@Composable
private fun ColumnScope.DeviceList(current: List<SavedDevice>, live: State<Map<String, Live>>) {
    Column(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Dividers go only between rows, so none appears above the first row, and an empty list
        // draws nothing.
        current.forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider(color = Ie.line)
            // Live firmware version if known, else the saved one
            val liveLabel = live.value[d.name]?.fw ?: d.fw
            InfoRow(d.name, liveLabel)
        }
    }
}
