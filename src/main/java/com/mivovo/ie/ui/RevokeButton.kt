package com.mivovo.ie.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.SavedDevice
import kotlinx.coroutines.CoroutineScope

/** A text button that takes [holder]'s display off (or, with no holder, revokes
 *  [address] straight off [device]); disabled while busy. */
@Composable
internal fun RevokeButton(busy: MutableState<Boolean>, scope: CoroutineScope,
                          holder: Pair<SavedDevice, Displays.Shown>?, device: SavedDevice,
                          address: String, onMessage: (String) -> Unit) {
    // The action sets busy, which disables this button until revokeOrRemove clears it. It is
    // rebuilt on each recomposition with the current holder and address.
    TextButton(onClick = startRevokeAction(scope, busy, holder, device, address, onMessage),
        enabled = !busy.value) { Text("Revoke", color = Ie.red) }
}
