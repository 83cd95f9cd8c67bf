package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.SavedDevice

/** Runs the revoke/remove for a button click: take [holder]'s display off if [holder] is set,
 *  else revoke [address] straight off [device]. Always clears busy; reports the success message
 *  or the returned text through [onMessage]. */
internal suspend fun revokeOrRemove(holder: Pair<SavedDevice, Displays.Shown>?, device: SavedDevice,
                                    address: String, onMessage: (String) -> Unit,
                                    busy: MutableState<Boolean>) {
    val err = if (holder != null)
        Displays.remove(holder.first.id, holder.second)
    else
        Displays.revoke(device.id, address)
    // Busy is cleared on both paths before reporting, so the button works again however the call
    // ended.
    busy.value = false
    // With no holder, the success text names "that display".
    onMessage(err ?: "Taken off ${holder?.first?.name ?: "that display"}.")
}
