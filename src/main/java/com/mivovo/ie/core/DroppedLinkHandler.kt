package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import kotlinx.coroutines.flow.update

/**
 * The bluetooth link to this unit has dropped. A card still shown over bluetooth falls back
 * to the saved host and reads as offline, and the unit is seen and asked afresh.
 */
internal object DroppedLinkHandler : (String) -> Unit {
    override fun invoke(id: String) {
        Log.i("ie-net", "bluetooth link $id dropped")
        // Only a card whose host is still bluetooth changes. The host is null if the unit is no
        // longer saved.
        DeviceHub._live.update { val l = it[id]; if (l != null && Ble.isBle(l.host)) it + (id to l.copy(online = false, checked = true, host = HomeStore.device(id)?.host, error = null)) else it }
        // Clearing both stamps lets the unit be seen and asked afresh.
        DeviceHub.seenAt.remove(id); DeviceHub.askedAt.remove(id)
    }
}
