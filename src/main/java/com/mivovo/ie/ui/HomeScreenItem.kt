/*
 * Draws the header cell of the home grid. It shows a greeting and the current home name, which
 * opens a switcher sheet when pressed, plus an add-device button for non-members. When the home
 * has devices, it also shows a pulse. The pulse figures come from the lit and online counts passed
 * in, plus the device and room lists in homeState and the sharing state collected from Sharing.
 * Both states are read through delegates, so any change to them recomposes the header.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Sharing

@Composable
internal fun LazyGridItemScope.homeHeader(lit: Int, online: Int, member: Boolean, onAdd: () -> Unit, homeState: State<HomeStore.Data>) {
    val home by homeState
    Column(Modifier.enter(0)) {
        // Header: tappable home switcher
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The remembered flag survives recomposition. Pressing the name column sets it, and
            // dismissing the sheet clears it.
            var showSwitcher by remember { mutableStateOf(false) }
            Column(
                Modifier.weight(1f).pressable { showSwitcher = true },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text(greeting(), color = Ie.dim, style = Ie.small)
                Text(home.homeName + "  ▾", color = Ie.text,
                     style = Ie.hero, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            if (showSwitcher) HomeSwitcherSheet(onDismiss = { showSwitcher = false })
            // Only non-members get the add button, which calls onAdd.
            if (!member) CircleAction(Ico.plus, "Add device", true, size = 50.dp, onAdd)
        }
        // With no devices, the header is just the name row and the pulse is skipped.
        if (home.devices.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // Whole-home energy pulse (art-curated kinds only)
            val curatedKinds = home.devices.filter { artKindOf(it.kind, it.model) != ArtKind.DISPLAY }
            val sharing by Sharing.state.collectAsState()
            // The floor of 1 keeps the division defined when every device is a DISPLAY kind. For
            // example, lit 3 with 6 curated devices gives lo 0.5.
            val total = Math.max(1, curatedKinds.size)
            val lo = lit.toFloat() / total
            val dn = home.devices.size
            val rl: Pair<String, String> =
                // Shared home → member count. Else → room count.
                if (sharing.shared) {
                    // A count of exactly 1 takes the singular label, and 0 or 2 takes the plural.
                    Pair("${sharing.people.size}", if (sharing.people.size == 1) "person" else "people")
                } else {
                    Pair("${home.rooms.size}", if (home.rooms.size == 1) "room" else "rooms")
                }
            val la: Float =
                // Shared home: full ring.
                if (sharing.shared) {
                    1f
                } else {
                    // Share of rooms that hold at least one device
                    var openRooms = 0
                    for (room in home.rooms) {
                        val devicesInRoom = home.devices.any { it.roomId == room.id }
                        if (devicesInRoom) { openRooms += 1 }
                    }
                    // For example, 4 rooms with 3 holding devices gives 0.75. No rooms gives 0
                    // divided by 1, which is 0.
                    openRooms.toFloat() / Math.max(1, home.rooms.size)
                }
            // The values are passed positionally, so their order must match the HomePulse
            // parameters.
            HomePulse(lit, lo, online, dn, rl, la) }

    }

}
