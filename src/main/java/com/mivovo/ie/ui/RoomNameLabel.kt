/*
 * Renders one room's name as a padded 13 sp label in the list of rooms a device can be moved to.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mivovo.ie.core.Room
import com.mivovo.ie.core.SavedDevice

internal class RoomNameLabel(
    private val room: Room,
    private val device: SavedDevice,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = room.name,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = if (device.roomId == room.id) {
                // The room whose id matches the device's roomId, its current room, gets onPrimary
                // text; every other room gets onSurface.
                MaterialTheme.colorScheme.onPrimary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            fontSize = 13.sp,
        )
    }
}
