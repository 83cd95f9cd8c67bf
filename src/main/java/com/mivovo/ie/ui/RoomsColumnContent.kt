/*
 * Lists every room of the current home as a row showing its name and device count. Tapping a row
 * puts that room's id into the shared edit state, which the edit handlers here read and clear.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.HomeStore

@Composable
internal fun ColumnScope.RoomsColumnContent(
    home: State<HomeStore.Data>,
    edit: MutableState<String?>
) {
    val hz = Modifier.padding(horizontal = 8.0.dp)
    Column(hz, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A divider is drawn before every row except the first, so none trails the last room.
        home.value.rooms.forEachIndexed { i, r ->
            if (i > 0) HorizontalDivider(color = Ie.line)
            // Every device is scanned for each room. A room with no matching devices gets n = 0.
            val n = home.value.devices.count { it.roomId == r.id }
            InfoRow(
                r.name,
                plural(n, "device"),
                icon = Ico.home,
                onClick = { edit.value = r.id }
            )
        }
    }
}
