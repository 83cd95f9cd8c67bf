package com.mivovo.ie.ui

import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.SavedDevice

/** Applies [order] to [device]'s list. Returns user-facing error text, or null. */
internal suspend fun reorderDevices(device: SavedDevice, order: List<String>): String? =
    Displays.reorder(device.id, order)
