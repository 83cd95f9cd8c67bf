/*
 * Draws an 8dp gap, then a Stop pill button whose click launches stopShareAndReload for this share
 * and device.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ShareDeviceStopButton(scope: CoroutineScope, share: Sharing.Share, device: SavedDevice, err: MutableState<String?>, shares: MutableState<List<Sharing.Share>>) {
    Spacer(Modifier.width(8.dp))
    PillButton("Stop") {
        // The error and share-list states are passed as MutableState, so stopShareAndReload can
        // write to both.
        scope.launch { stopShareAndReload(share, device, err, shares) }
    }
}
