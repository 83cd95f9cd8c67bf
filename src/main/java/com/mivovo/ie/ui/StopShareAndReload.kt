/*
 * Suspends to stop one share, records any error, then reloads the device's share list even when
 * stopping failed.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing

internal suspend fun stopShareAndReload(
    share: Sharing.Share,
    device: SavedDevice,
    err: MutableState<String?>,
    shares: MutableState<List<Sharing.Share>>
) {
    val e = Sharing.stopSharing(share)
    if (e != null) err.value = e
    shares.value = Sharing.sharesOf(device.id)
}
