/*
 * Renders the grid item shown when there are no devices, and picks its message by whether the
 * viewer is a member.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class EmptyDevicesItem(
        private val member: Boolean,
        private val onAdd: () -> Unit
    ) {
        @Composable
        operator fun invoke(item: LazyGridItemScope) {
            // Members get an information-only state with no button, while everyone else gets an
            // add prompt whose button calls onAdd.
            if (member) EmptyState(Ico.me, "No devices yet", "The owner or an admin of this home adds them; they show here by themselves.")
            else
                EmptyState(icon = null, title = "Add your first device", body = "Power it on and keep your phone close. The app finds it over Bluetooth.",
                    actionLabel = "Add device", onAction = onAdd, actionGlyph = { Glyph(Ico.plus, 16.dp) })
        }
    }
