package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan
import kotlinx.coroutines.delay

/**
 * Loops until nothing is queued for k, sending at most once per pass.
 */
internal suspend fun sendLiveJob(k: String, id: String, key: String) {
    while (true) {
        // only the most recently queued value is taken
        val n = DeviceHub.liveValues.remove(k) ?: return
        val device = HomeStore.device(id) ?: return
        val hit = DeviceHub.liveOf(id)
        // strip any ":port" from the host; the live channel's UDP port is used instead
        val ip = (hit.host ?: device.host)?.substringBefore(':') ?: return
        // An absent k starts at 1, else adds 1, even when the send below is skipped.
        DeviceHub.generation.merge(k, 1) { x, g -> x + g}
        if (device.waiting) return
        Lan.sendUdp(ip, hit.udp, Ie1.command(device.key, Ie1.nonce(), key, n, device.acc))
        // pause between successive sends
        delay(80)
    }
}
