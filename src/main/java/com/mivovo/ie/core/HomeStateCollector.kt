package com.mivovo.ie.core

import com.mivovo.ie.net.CloudLink

import kotlinx.coroutines.flow.FlowCollector

// On reconnect, rereads the home record if it is older than a minute, then fetches device states for a shared home.
internal object HomeStateCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val rid = Cloud.cfg.homeId
        // Rereads only when connected and the last read is over 60,000 ms old.
        if (value && rid != null && Cloud.signedIn()
            && System.currentTimeMillis() - Cloud.homeReadAt > 60_000) refreshHome(rid)
        // States are fetched on every reconnect for a shared home, whether or not it was reread.
        if (!value || CloudLink.fanHome == null || !Cloud.signedIn()) return
        Cloud.fetchStates()
    }
}
