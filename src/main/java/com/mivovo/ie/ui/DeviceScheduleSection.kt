package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

// The schedule card is only shown for devices that aren't shared.
@Composable
internal fun DeviceScheduleSection(device: SavedDevice, live: Live, onSchedules: () -> Unit) {
    // Any non-null share hides the card, whatever the share holds.
    if (!(device.share != null)) {
        ScheduleCard(device, live, onSchedules)
    }
}
