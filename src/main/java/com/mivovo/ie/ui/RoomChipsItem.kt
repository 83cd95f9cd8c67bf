/*
 * Renders a horizontally scrolling row of room filter chips as a single grid item, and writes the
 * chosen room id into shared state that other code reads.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.HomeStore

internal class RoomChipsItem(
        private val selectedRoom: MutableState<String?>,
        private val home: androidx.compose.runtime.State<HomeStore.Data>
    ) {
        @Composable
        operator fun invoke(item: LazyGridItemScope) {
            Row(Modifier.enter(2).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A null selection means no room filter, so All is selected only when no room is
                // chosen.
                Chip("All", selectedRoom.value == null) { selectedRoom.value = null }
                // Each room chip is selected when its id matches, and tapping it stores that id
                // and replaces any earlier choice.
                home.value.rooms.forEach { r -> val sel = selectedRoom.value == r.id;Chip(r.name, sel) { selectedRoom.value = r.id } }
            }
        }
    }
