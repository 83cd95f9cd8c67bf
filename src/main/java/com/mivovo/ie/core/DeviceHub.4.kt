package com.mivovo.ie.core

import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.WifiNet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

object DeviceHub {

    internal var hubScope: CoroutineScope? = null

    internal val _live = MutableStateFlow<Map<String, Live>>(emptyMap())

    // When the hub last had a reading from each device.
    internal val seenAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // Not tied to any screen: work launched here runs to its end.
    private val lasting = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val infoAt = ConcurrentHashMap<String, Long>()

    internal val inFlight = ConcurrentHashMap.newKeySet<String>()

    private val readAt = ConcurrentHashMap<String, Long>()

    private val watching = ConcurrentHashMap<String, Int>()

    internal val onScreen = ConcurrentHashMap<String, Int>()

    /**
     * The host to use when the phone has no Wi-Fi network: the cloud host, or a Bluetooth
     * address reached just now. Null leaves the choice to the known host.
     */
    private suspend fun bleNow(d: SavedDevice): String? {
        // Phones on Wi-Fi and devices of the DISPLAY kind always keep the known host, so no
        // Bluetooth or cloud link is opened for them.
        if (WifiNet.network != null || Kind.of(d.kind) == Kind.DISPLAY) return null
        if (Ble.isBle(liveOf(d.id).host) && Ble.linked(d.id)) return null
        if (CloudLink.isCloud(liveOf(d.id).host) && CloudLink.reachable(d.id)) return null
        // The cloud relay is preferred over opening a Bluetooth link.
        if (CloudLink.reachable(d.id)) {
            toCloud(d)
            return CloudLink.hostOf(d.id)
        }
        val host = Ble.reach(d.id, true, true) ?: return null
        // The cloud link came up meanwhile: use it and let the Bluetooth link go.
        if (onCloudNow(d.id)) {
            Ble.dropSoon(d.id, 500L)
            return CloudLink.hostOf(d.id)
        }
        // Recording the Bluetooth host in the live map lets later sends reuse it and not reach
        // again.
        seenAt[d.id] = System.currentTimeMillis()
        _live.update { it + (d.id to (it[d.id] ?: Live()).copy(online = true, roaming = true, host = host)) }
        return host
    }

    /** Factory-resets the device and hands the error string, or null on success, to [done]. */
    fun factoryReset(id: String, done: (String?) -> Unit) {
        // [done] runs on the main dispatcher.
        lasting.launch { done(sendWith(id, "reset") { it }) }
    }

    /** [sendWrapped] for a value that only depends on the first argument. */
    suspend fun sendWith(id: String, key: String, value: (String) -> String): String? =
        sendWrapped(id, key) { wire, _ -> value(wire) }

    /**
     * Sends [key] to the device over its current host, then over the cloud relay, then over
     * Bluetooth, moving on only while the device does not answer.
     *
     * @return the error string to show, or null on success.
     */
    suspend fun sendWrapped(
        id: String,
        key: String,
        value: (String, String) -> String,
    ): String? {
        val d = HomeStore.device(id) ?: return "Unknown device"
        // Hosts are tried in order: a roaming host found just now, then the live host, then the
        // saved one.
        val host = bleNow(d) ?: liveOf(id).host ?: d.host ?: return "Not found on this Wi-Fi yet"
        var r = Ie1.setWith(d, host, key) { w -> value(w, d.acc) }
        // Only a missing answer moves on; a refusal or lost pairing is returned as it stands.
        if (r == Ie1.Result.Offline && !CloudLink.isCloud(host) && CloudLink.reachable(id)) {
            r = Ie1.setWith(d, CloudLink.hostOf(id), key) { w -> value(w, d.acc) }
        }
        // No Bluetooth retry when the host already was Bluetooth, or for DISPLAY devices.
        if (r == Ie1.Result.Offline && !Ble.isBle(host) && Kind.of(d.kind) != Kind.DISPLAY) {
            val bleHost = Ble.reach(id, true, true)
            if (bleHost != null) {
                r = Ie1.setWith(d, bleHost, key) { w -> value(w, d.acc) }
            }
        }
        return when (r) {
            is Ie1.Result.Ok -> null
            Ie1.Result.NotPaired -> d.name + ": " + notPaired(d)
            is Ie1.Result.Refused -> r.reason
            Ie1.Result.Offline -> d.name + " did not answer"
        }
    }

    private fun setError(id: String, msg: String) =
        _live.update { it + (id to (it[id] ?: Live()).copy(error = msg)) }

    /** Why this device does not accept this phone, as shown to the user. */
    fun notPaired(d: SavedDevice): String = when {
        d.share != null && d.ended() -> "This share has ended."
        d.share != null -> "The person who shared this device has taken it back, or it was reset."
        d.waiting || d.acc.isNotEmpty() ->
            "Waiting for access: it comes from the owner's or an admin's phone the next time that phone is on this home's Wi-Fi."
        else ->
            "This device was reset or paired with another phone. Pair it again."
    }

    /** Drops the info throttle, so every device is probed again. */
    fun recheckSoon() { infoAt.clear() }

    /** Probes this device's info right now, ignoring the throttle. */
    suspend fun recheck(id: String) {
        val d = HomeStore.device(id) ?: return
        val host = liveOf(id).host ?: d.host ?: return
        val info = Ie1.info(host) ?: return
        if (info.optString("id") != id) return // another device answers at that host
        // The throttle is stamped only after the right device has answered.
        infoAt[id] = System.currentTimeMillis()
        CloudSetup.consider(d, host, info)
        _live.update { m ->
            val prev = m[id] ?: Live(host = host)
            m + (id to prev.copy(
                rssi = info.optInt("rssi"),
                licensed = info.optInt("lic", 1) == 1,
                udp = info.optInt("udp", prev.udp),
                acc = info.optInt("acc", 0),
                accMax = info.optInt("accMax", 0)
            ))
        }
    }

    /** Is this device on screen or watched right now? */
    internal fun inFront(id: String): Boolean =
        onScreen.containsKey(id) || watching.containsKey(id)

    /** Marks these devices' readings as stale, so the next [shown] reads them again. */
    fun stale(ids: Collection<String>) {
        for (id in ids) readAt[id] = 0L
    }

    /** Milliseconds since this device's reading was refreshed. */
    fun readAgo(id: String): Long {
        val now = System.currentTimeMillis()
        // A device never read counts from zero, so the result is large and it reads as stale.
        return now - (readAt[id] ?: 0L)
    }

    /**
     * Counts this device on or off screen. On entry, a device that is online and was read
     * more than 5 s ago is read again, one read at a time.
     */
    fun shown(id: String, on: Boolean) {
        onScreen.merge(id, if (on) 1 else -1, Int::plus)
        // The inFlight.add comes last, so a slot is taken only when every other check passes. It
        // returns false while a read is running. For example, a reading 6000 ms old is past the
        // 5000 ms limit.
        if (on && !CloudLink.isCloud(liveOf(id).host) &&
            System.currentTimeMillis() - (readAt[id] ?: 0L) > 5000L &&
            liveOf(id).online && inFlight.add(id)
        ) hubScope?.launch {
            try {
                recheck(id)
            } finally {
                inFlight.remove(id)
            }
        }
    }

    /** Runs one pass over the devices and waits for it to finish. */
    internal suspend fun sweep() {
        // Waits for every probe to end. A probe that throws cancels the others.
        coroutineScope {
            for (id in _live.value.keys) launch { recheck(id) }
        }
    }
}
