package com.mivovo.ie.core

import com.mivovo.ie.net.CloudLink
import kotlinx.coroutines.flow.update

/** The cloud link to this unit has gone. A card still shown over the cloud falls back to the saved host and reads as offline. */
internal object CloudLinkHandler : (String) -> Unit {
    override fun invoke(id: String) {
        // Only a card still on a cloud host changes. The host is null if the unit is no longer
        // saved.
        DeviceHub._live.update { val l = it[id]; if (l != null && CloudLink.isCloud(l.host)) it + (id to l.copy(online = false, checked = true, host = HomeStore.device(id)?.host, error = null)) else it }
    }
}
