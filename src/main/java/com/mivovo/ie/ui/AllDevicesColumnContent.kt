/*
 * Renders the saved devices as one padded column, with one DeviceLine per device. For each device
 * it reads live data and update availability from the shared live map. It also looks up a running
 * update job through Updates, using the device id and the live fw value. Taps go through
 * AllDevicesOpenDevice, so the caller's onOpen receives the tapped device's id.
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
import com.mivovo.ie.core.Updates

internal class AllDevicesColumnContent(private val list: List<SavedDevice>, private val liveState: State<Map<String, Live>>, private val jobsState: State<Map<String, Updates.Job>>, private val onOpen: (String) -> Unit) {
    @Composable
    operator fun invoke(glassCard: ColumnScope) {
        Column(modifier = Modifier.padding(horizontal = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            for ((index, device) in list.withIndex()) {
                // Dividers go only before the second and later rows, so three devices get two
                // dividers and an empty list draws nothing.
                if (index > 0) HorizontalDivider(color = Ie.line)
                val live = allDevicesLive(liveState, device)
                val hasUpdate = allDevicesUpdate(liveState, device) != null
                // Reading the jobs state subscribes this content to job changes
                jobsState.value
                DeviceLine(device, live, hasUpdate, Updates.jobFor(device.id, allDevicesLive(liveState, device).fw), AllDevicesOpenDevice(onOpen, device))
            }
        }
    }
}
