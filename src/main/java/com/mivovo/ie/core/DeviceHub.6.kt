package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.WifiNet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object DeviceHub {
    @JvmField
    internal var hubScope: CoroutineScope? = null

    // live state per device id
    @JvmField
    internal val _live = MutableStateFlow<Map<String, Live>>(emptyMap())
    @JvmField
    internal val seenAt = ConcurrentHashMap<String, Long>()
    @JvmField
    internal val inFlight: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    @JvmField
    internal val askedAt = ConcurrentHashMap<String, Long>()

    // counters and pacing maps for the network attempts
    private val cloudTryAt = ConcurrentHashMap<String, Long>()  // last cloud hand-over try per device
    private const val CLOUD_EVERY_MS = 15_000L // minimum gap between cloud hand-over tries
    private val lanTryAt = ConcurrentHashMap<String, Long>()  // last LAN try per device
    private val helloFails = ConcurrentHashMap<String, Int>() // failed hellos per device
    // LAN misses per device
    private val lanMiss = ConcurrentHashMap<String, Int>()
    /** Hands a device over to the cloud, at most once per CLOUD_EVERY_MS, when the cloud reaches it. */
    private fun bleToCloud(d: SavedDevice) {
        val now = System.currentTimeMillis()
        // A device with no earlier try counts from 0, so its first try is never held back.
        if (now - (cloudTryAt[d.id] ?: 0L) < CLOUD_EVERY_MS) return
        if (!CloudLink.reachable(d.id)) return
        // Stamped only after the reachability check passes, so an unreachable cloud does not use
        // up the 15 s window; a second call inside the window is dropped even while the first job
        // runs.
        cloudTryAt[d.id] = now
        hubScope?.launch { bleToCloudJob(d) }
    }

    /** Cloud link dropped: hand the cloud devices back to their saved hosts and reconnect them. */
    internal suspend fun linkGone() {
        if (LiveLink.connected.value) return   // still connected — nothing to hand over
        val cloudDevs = HomeStore.data.value.devices.filter { CloudLink.isCloud(liveOf(it.id).host) }
        if (cloudDevs.isEmpty()) return
        Log.i("ie-net", "cloud link down: ${cloudDevs.joinToString { it.label }} handed over")
        val ids = cloudDevs.map { it.id }.toSet()
        // Devices are marked offline with their saved host before any reconnect starts.
        _live.update { m -> m.mapValues { (id, live) ->
            if (id in ids) live.copy(online = false, ready = false, host = HomeStore.device(id)?.host, route = null) else live
        } }
        // Most recently used devices reconnect first.
        cloudDevs.sortedByDescending { it.lastUsed }.forEach { d ->
            seenAt.remove(d.id); askedAt.remove(d.id)
            // With a Wi-Fi network, reconnect each device once at a time.
            if (WifiNet.network != null) {
                // The add fails when a job for this device is already running, so each device gets
                // at most one Wi-Fi job.
                if (inFlight.add(d.id)) hubScope?.launch { wifiBackJob(d) }
                return@forEach
            }
            // Without Wi-Fi, reconnect every non-display device, pacing those not in front.
            if (Kind.of(d.kind) != Kind.DISPLAY) {
                hubScope?.launch { bleToCloudJob(d) }
                // Suspends the loop, spacing background devices 150 ms apart; devices in front
                // start without waiting.
                if (!inFront(d.id)) delay(150)
            }
        }
    }

    /** Wi-Fi is back: reset the LAN pacing and retry the devices currently on BLE. */
    internal suspend fun wifiBack() {
        // Cleared so devices on BLE retry the LAN right away instead of waiting out old pacing.
        lanTryAt.clear()
        helloFails.clear()
        lanMiss.clear()
        for (device in HomeStore.data.value.devices) {
            if (Ble.isBle(liveOf(device.id).host) && inFlight.add(device.id)) {
                hubScope?.launch { wifiBackJob(device) }
            }
        }
    }
}
