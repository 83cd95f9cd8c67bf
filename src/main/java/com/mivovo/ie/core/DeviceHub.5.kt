package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan
import com.mivovo.ie.net.WifiNet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/** Saved devices → live reachability. */
object DeviceHub {

    private var hubScope: CoroutineScope? = null

    /** Devices answering right now, id → live state. */
    private val _live = MutableStateFlow<Map<String, Live>>(emptyMap())
    val live: StateFlow<Map<String, Live>> = _live

    private val seenAt = ConcurrentHashMap<String, Long>()  // last time this id was heard
    private val askedAt = ConcurrentHashMap<String, Long>() // last time this id was asked
    /** id → how many open screens are watching it. */
    private val watching = ConcurrentHashMap<String, Int>()
    private val helloAt = ConcurrentHashMap<String, Long>()    // last hello sent to this id
    private val helloFails = ConcurrentHashMap<String, Int>()  // hellos in a row with no Wi-Fi answer

    /** Sends a hello over [via] telling the device our LAN address, then waits for it to
     *  answer on Wi-Fi at [lan].  Backs off longer the more hellos in a row went unanswered. */
    internal suspend fun helloThenWifi(d: SavedDevice, via: String, lan: String): Boolean {
        val now = System.currentTimeMillis()
        val fails = helloFails[d.id] ?: 0
        // Backoff grows with unanswered hellos: 0 or 1 fails wait 20 s, 2 wait 2 min, 3 wait 10
        // min, 4 or more wait 30 min.
        val backoff = when {
            fails < 2 -> 20_000L
            fails == 2 -> 120_000L
            fails == 3 -> 600_000L
            else -> 1_800_000L
        }
        if (now - (helloAt[d.id] ?: 0L) < backoff) return false
        // Stamped before sending, so a second call during the send or the wait returns false
        // instead of sending again.
        helloAt[d.id] = now
        val mine = Lan.myAddressNear(lan) ?: return false
        val over = if (CloudLink.isCloud(via)) "the cloud" else "Bluetooth"
        val code = Ie1.hello(d, via, mine)
        if (code != 200) {
            if (code < 0) {
                // not sent at all: try again in a few seconds
                helloAt[d.id] = now - backoff + 5000
            } else {
                // Only a hello that was sent and refused grows the backoff; one never sent does
                // not.
                helloFails.merge(d.id, 1, Int::plus)
            }
            Log.i("ie-net", "${d.name}: hello over $over -> $code")
            return false
        }
        // Three checks 700 ms apart, about 2.1 s in all, before the hello counts as unanswered.
        for (i in 1 until 4) {
            delay(700)
            val info = Ie1.info(lan)
            // The id must match, so another device answering at the same address does not count.
            if (info?.optString("id") == d.id) {
                Log.i("ie-net", "${d.name}: hello over $over, Wi-Fi answers (try $i)")
                helloFails.remove(d.id)
                return true
            }
        }
        helloFails.merge(d.id, 1, Int::plus)
        Log.i("ie-net", "${d.name}: hello over $over sent, Wi-Fi still silent (${helloFails[d.id]} in a row)")
        return false
    }

    /** The Wi-Fi went away: drop every LAN host and try the other ways to each device. */
    internal suspend fun wifiGone() {
        Lan.abortAll()
        helloFails.clear() // the network is new: past results on the old one count for nothing
        val devices = HomeStore.data.value.devices
        // Only LAN hosts go offline; BLE hosts survive a Wi-Fi change.
        _live.update { m ->
            m.mapValues { (_, v) ->
                if (v.online && !Ble.isBle(v.host))
                    // known = false marks the state as not yet settled, unlike displays below,
                    // which are set known offline.
                    v.copy(online = false, known = false, lan = null)
                else v
            }
        }
        for (dv in devices) {
            seenAt.remove(dv.id)
            askedAt.remove(dv.id)
        }
        val queue = devices.filter {
            Kind.of(it.kind) != Kind.DISPLAY && !Ble.linked(it.id)
        }.sortedByDescending { inFront(it.id) }
        for (d in queue) {
            if (!inFront(d.id)) delay(150) // a line no eye is on goes last
            hubScope?.launch { toBle(d) }
        }
        // Displays are marked offline for sure.
        val displays = devices.filter { Kind.of(it.kind) == Kind.DISPLAY }.map { it.id }.toSet()
        if (displays.isNotEmpty()) _live.update { m ->
            m.mapValues { (id, v) -> if (id in displays) v.copy(online = false, known = true) else v }
        }
    }

    /** Marks the device as reached through the cloud. */
    internal fun toCloud(d: SavedDevice) {
        seenAt[d.id] = System.currentTimeMillis()
        _live.update { m ->
            m + (d.id to (m[d.id] ?: Live()).copy(online = true, known = true, host = CloudLink.hostOf(d.id)))
        }
        // Only refreshed when some open screen is watching it.
        if (watching.containsKey(d.id)) {
            hubScope?.launch { refresh(d.id) }
        }
    }

    /** With no Wi-Fi and no cloud line, tries to reach the device over Bluetooth. */
    internal suspend fun toBle(d: SavedDevice) {
        if (WifiNet.network != null) return
        if (onCloudNow(d.id)) return
        val looked = Ble.reach(d.id, true, inFront(d.id))
        // A network arrived while we were asking.
        if (WifiNet.network != null) return
        // The cloud took over while we were asking: let the Bluetooth link go.
        if (onCloudNow(d.id)) {
            // Only a link that was actually made is let go.
            if (looked != null) Ble.dropSoon(d.id, 500L)
            return
        }
        if (looked == null) {
            _live.update { m ->
                val v = m[d.id] ?: return@update m
                // Checked again inside the update because the host or cloud state may have changed
                // while Bluetooth was being asked.
                if (!Ble.isBle(v.host) && !onCloudNow(d.id)) m + (d.id to v.copy(online = false, known = true))
                else m
            }
            return
        }
        seenAt[d.id] = System.currentTimeMillis()
        _live.update { m ->
            m + (d.id to (m[d.id] ?: Live()).copy(online = true, known = true, host = looked))
        }
        refresh(d.id)
    }

    private fun onCloudNow(id: String): Boolean {
        val h = liveOf(id).host
        // Both the host must be the cloud one and the cloud must still reach the device.
        return CloudLink.isCloud(h) && CloudLink.reachable(id)
    }

    /** The cloud line is live for this device: move it on there, unless it is already on
     *  the cloud.  A device linked over Bluetooth is handed over; otherwise only a phone
     *  without Wi-Fi moves it. */
    internal fun adoptCloud(id: String) {
        val d = HomeStore.device(id) ?: return
        val host = liveOf(id).host
        if (CloudLink.isCloud(host) || !CloudLink.reachable(id)) return
        if (Ble.isBle(host) && Ble.linked(id)) {
            bleToCloud(d)
            return
        }
        // With Wi-Fi up and no Bluetooth link, the device stays where it is.
        if (WifiNet.network != null) return
        Log.i("ie-net", "${d.name}: on the cloud (no Wi-Fi, no Bluetooth link)")
        toCloud(d)
    }
}
