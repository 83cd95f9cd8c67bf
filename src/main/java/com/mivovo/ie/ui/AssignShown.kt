package com.mivovo.ie.ui

import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.SavedDevice

/** Assigns [shown] to [device]. Returns user-facing text on error, or null. */
internal suspend fun assignShown(device: SavedDevice, shown: Displays.Shown): String? =
    Displays.assign(device.id, shown.id)
