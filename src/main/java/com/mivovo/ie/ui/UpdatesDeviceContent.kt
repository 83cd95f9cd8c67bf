/*
 * Shows one device's update entry, with its name visible. It collects the device's live data, what
 * Updates.available reports for the live fw value, and the device's job from the jobs state, then
 * passes them to UpdateItem. Pressing update only records the device id in confirmState through
 * UpdatesConfirmDevice, rather than starting anything directly.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Updates

internal class UpdatesDeviceContent(private val device: SavedDevice, private val liveState: State<Map<String, Live>>, private val jobsState: State<Map<String, Updates.Job>>, private val confirmState: MutableState<String>) {
    @Composable
    operator fun invoke(it: ColumnScope) {
        UpdateItem(device, updatesLive(liveState, device), Updates.available(device, updatesLive(liveState, device).fw), updatesJob(jobsState, liveState, device), showName = true, onUpdate = UpdatesConfirmDevice(device, confirmState))
    }
}
