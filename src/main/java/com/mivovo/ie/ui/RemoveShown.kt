package com.mivovo.ie.ui

import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.SavedDevice

/** Removes [shown] from [device]. Returns null on success, else user-facing text. */
internal suspend fun removeShown(device: SavedDevice, shown: Displays.Shown): String? =
    Displays.remove(device.id, shown)
