/*
 * Launches Sharing.leaveShare for the device in scope; onGone runs only when that call returns
 * null.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun leaveSharedDevice(scope: CoroutineScope, device: SavedDevice, onGone: () -> Unit) {
    scope.launch { if (Sharing.leaveShare(device) == null) onGone() }
}
