package com.mivovo.ie.core

import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * Keeps each saved device's live state current and publishes it through [live].
 *
 * Routing, per device:
 *   BLE → hold the link lease.
 *   Cloud → poke the cloud link.
 *   LAN → UDP lease, with a recheck when no fresh frame arrives.
 */
object DeviceHub {
    private val _live = MutableStateFlow<Map<String, Live>>(emptyMap())
    val live: StateFlow<Map<String, Live>> = _live

    // Devices that refresh() skips while they are held.
    private val held = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // Devices whose saved name has already been pushed to the box, so it is only
    // pushed once.
    private val namePushed = mutableSetOf<String>()

    // Last raw state read from each device.
    private val lastRaw = java.util.concurrent.ConcurrentHashMap<String, String>()
    // When each device last answered a state read.
    private val seenAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // When the box's state last changed, and when we last asked it for a read.
    private val changedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    private val readAt = java.util.concurrent.ConcurrentHashMap<String, Long>()
    // How many watch() loops are running for each device.
    private val watching = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // Consecutive state reads that found a LAN device offline.
    private val lanMiss = java.util.concurrent.ConcurrentHashMap<String, Int>()

    suspend fun watch(id: String) {
        watching.merge(id, 1, Int::plus)
        var lastHost = ""; var since = System.currentTimeMillis(); var lastRecheck = 0L
        try {
            while (kotlinx.coroutines.currentCoroutineContext().isActive) {
                // The loop ends once the device is no longer saved.
                val d = HomeStore.device(id) ?: break
                val l = liveOf(id)
                val now0 = "host=${l.host} online=${l.online} frames=${l.freshFrame() != null} udp=${l.udp}"
                // Logs only when the summary changes, not on every 800 ms pass.
                if (now0 != lastHost) { android.util.Log.i("ie-net", "watch ${d.name}: $now0"); lastHost = now0 }
                if (Ble.isBle(l.host)) {
                    // Hold the BLE link open and check again in a second.
                    Ble.lease(id, d.key, d.acc)
                    kotlinx.coroutines.delay(1000); continue
                }
                if (CloudLink.isCloud(l.host)) {
                    // Keep the cloud link warm; there is nothing to poke on the LAN.
                    CloudLink.poke(id)
                    kotlinx.coroutines.delay(15_000); continue
                }
                // Poke the LAN lease, unless the device is saved but waiting.
                val lip = (l.host ?: d.host)?.substringBefore(':')
                if (lip != null && !d.waiting) Lan.sendUdp(lip, l.udp, Ie1.lease(d.key, d.acc))
                // Online but no fresh frame for more than 3 s: recheck, at most
                // once every 10 s.
                val nowMs = System.currentTimeMillis()
                // since is set when the loop starts, so no recheck happens in the first 3 s of
                // watching.
                if (l.online && l.freshFrame(nowMs) == null && nowMs - since > 3000 && nowMs - lastRecheck > 10_000) {
                    recheck(id); lastRecheck = nowMs
                }
                kotlinx.coroutines.delay(800)
            }
        } finally { watching.computeIfPresent(id) { _, n -> if (n <= 1) null else n - 1 } }
    }

    // One state read, published into the live state. Skipped while the device
    // is held.
    suspend fun refresh(id: String) {
        if (held.contains(id)) return
        val d = HomeStore.device(id) ?: return
        // The live host wins over the saved one; with neither, no read is made.
        val host = liveOf(id).host ?: d.host ?: return
        val asked = System.currentTimeMillis()
        // The request time is taken before the read, so a change recorded while the read is in
        // flight counts as newer than its answer.
        readAt[id] = asked
        val q = Ie1.state(d, host)
        when (q) {
            is Ie1.Result.Ok -> {
                seenAt[id] = System.currentTimeMillis(); lanMiss.remove(id)
                lastRaw[id] = q.value.raw
                // A change that arrived after this read was asked for is newer
                // than this answer; don't let the answer overwrite it.
                if ((changedAt[id] ?: 0L) >= asked) return
                _live.update { m ->
                    val cur = m[id] ?: Live()
                    m + (id to cur.copy(online = true, seen = true, host = host, caps = q.value.caps,
                        fw = q.value.fw.ifEmpty { cur.fw }, error = null, board = q.value.extra,
                        access = q.value.access, me = q.value.me, accx = q.value.accx,
                        seenAt = System.currentTimeMillis()))
                }
                // namePushed.add is checked last so the once-only flag is spent only when every
                // other condition holds.
                if (q.value.name != d.name && d.acc.isEmpty() && d.share == null && namePushed.add(id)) {
                    Ie1.set(d, host, "_name", d.name)   // push the saved name, once
                }
            }
            Ie1.Result.NotPaired -> {
                setError(id, notPaired(d)); Sharing.accessRefused(d)
                // deliberately NOT flipped to offline
            }
            is Ie1.Result.Refused -> setError(id, q.reason)
            // Offline results over BLE or cloud are not counted as LAN misses.
            Ie1.Result.Offline -> if (!Ble.isBle(host) && !CloudLink.isCloud(host)) lanMiss.merge(id, 1, Int::plus)
        }
        // Any answer other than Offline resets the miss count, so lanMiss only counts consecutive
        // offline reads.
        if (q !is Ie1.Result.Offline) lanMiss.remove(id)
    }
}
