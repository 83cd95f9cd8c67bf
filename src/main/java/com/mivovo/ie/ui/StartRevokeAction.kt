package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.SavedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Builds the Revoke button action: mark the card busy and launch the revoke/remove coroutine. */
internal fun startRevokeAction(scope: CoroutineScope, busy: MutableState<Boolean>,
                               holder: Pair<SavedDevice, Displays.Shown>?, device: SavedDevice,
                               address: String, onMessage: (String) -> Unit): () -> Unit = {
    busy.value = true
    scope.launch { revokeOrRemove(holder, device, address, onMessage, busy) }
}
