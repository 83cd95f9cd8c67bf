/*
 * Renders the firmware update row for one device inside a column, handing its release and job to
 * UpdateItem without showing the device name.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mivovo.ie.core.FirmwareList
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Updates

internal class UpdateItemContent(
    private val device: SavedDevice,
    private val live: Live?,
    private val release: FirmwareList.Release?,
    private val job: Updates.Job?,
    private val confirm: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Without live data a Live built only from the saved host is passed; onUpdate only sets
        // confirm to "update", and remember keeps that lambda across recompositions.
        UpdateItem(
            d = device,
            l = live ?: Live(host = device.host),
            r = release,
            job = job,
            showName = false,
            onUpdate = remember { { confirm.value = "update" } },
        )
    }
}
