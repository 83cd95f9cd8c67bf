package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.WifiNet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps the latest known [Live] state of every saved device and works out how each one is
 * reached right now: over Wi-Fi, Bluetooth or the cloud.
 */
object DeviceHub {

    private val _live = MutableStateFlow<Map<String, Live>>(emptyMap())

    private var hubScope: CoroutineScope? = null
    private val seenAt = ConcurrentHashMap<String, Long>()    // last we heard the device
    private val infoAt = ConcurrentHashMap<String, Long>()    // last successful /info read
    private val readAt = ConcurrentHashMap<String, Long>()
    private val askedAt = ConcurrentHashMap<String, Long>()   // last active probe
    private val watching = ConcurrentHashMap<String, Int>()   // id -> listeners
    private val onScreen = ConcurrentHashMap<String, Int>()   // id -> pages showing it (speeds its own poll)
    private val lanTryAt = ConcurrentHashMap<String, Long>()  // id -> last "is my Wi-Fi back?" attempt
    private val lanMiss = ConcurrentHashMap<String, Int>()    // id -> times it did not answer on the Wi-Fi
    private val offSince = ConcurrentHashMap<String, Long>()  // id -> when it was first found offline
    private val bleTryAt = ConcurrentHashMap<String, Long>()   // id -> last Bluetooth attempt

    internal suspend fun check(d: SavedDevice) {
        val now = System.currentTimeMillis()
        val prev = _live.value[d.id]
        val wifi = WifiNet.network != null
        val ble = Ble.isBle(prev?.host)
        val cloud = CloudLink.isCloud(prev?.host)

        // Reached over Bluetooth or the cloud while the phone has Wi-Fi: at most every 30 s, see
        // whether the device answers on the Wi-Fi again.
        if ((ble || cloud) && wifi && now - (lanTryAt[d.id] ?: 0L) > 30_000) {
            lanTryAt[d.id] = now
            val lanHost = d.host
            // The id must match, so an answer from another device at the saved address counts as
            // not found.
            val wifiFound = lanHost?.let { Ie1.info(it)?.optString("id") == d.id } ?: false
            Log.i("ie-net", "${d.name} on ${if (cloud) "the cloud" else "Bluetooth"}, Wi-Fi back: tried $lanHost -> $wifiFound")
            // Not answering at its saved address: try through the host it is reached on now.
            val via = prev?.host
            // The hello through the current host is only tried when the direct read failed or
            // there is no saved host to read.
            val onWifi = wifiFound || (lanHost != null && via != null && helloThenWifi(d, via, lanHost))
            if (onWifi) {
                // It is reachable on Wi-Fi again: leave Bluetooth.
                if (ble) Ble.drop(d.id)
                seenAt[d.id] = now
                _live.update { m -> m + (d.id to (m[d.id] ?: Live()).copy(true, true, lanHost)) }
                refresh(d.id)
                return
            }
        }

        // Online over Bluetooth: try to move it onto the cloud.
        if (ble && prev?.online == true) {
            bleToCloud(d)
        }

        // On the cloud and the cloud can reach it: no direct polling, only a read at most once a
        // minute while someone watches it and no fresh frame is at hand.
        if (cloud && CloudLink.reachable(d.id)) {
            seenAt[d.id] = now
            // Written only when the device was unknown or offline, so a steady cloud device does
            // not rewrite the map on every check.
            if (prev == null || !prev.online) _live.update { m -> m + (d.id to (m[d.id] ?: Live()).copy(true, true)) }
            if (watching.containsKey(d.id) && prev?.freshFrame(now) == null && now - (readAt[d.id] ?: 0L) >= 60_000) refresh(d.id)
            return
        }

        // Heard on the Wi-Fi but it did not answer there at least twice: use the cloud instead.
        if (!ble && !cloud && wifi && (lanMiss[d.id] ?: 0) >= 2 && CloudLink.reachable(d.id)) {
            Log.i("ie-net", "${d.name}: heard on the Wi-Fi but not answering there: onto the cloud")
            // With the count reset, two new misses are needed before the next cloud switch. The
            // stamp below holds off the Wi-Fi-back check for 30 s.
            lanMiss.remove(d.id)
            lanTryAt[d.id] = now
            toCloud(d)
            return
        }

        // Seen in the last 15 s: only keep its state fresh (every 5 s while shown, else every 30 s)
        // and re-check it every 2 minutes.
        if (prev != null && prev.online && now - (seenAt[d.id] ?: 0L) < 15_000 && (wifi || ble || cloud)) {
            val poll = if (d.id in onScreen) 5_000L else 30_000L
            // The 500 ms slack lets a check that arrives slightly early still refresh. With a 5
            // 000 ms poll, a read 4 600 ms ago qualifies (4 600 ≥ 4 500).
            if (prev.freshFrame(now) == null && now - (readAt[d.id] ?: 0L) >= poll - 500) refresh(d.id)
            if (now - (infoAt[d.id] ?: 0L) > 120_000) recheck(d.id)
            return
        }

        // Offline devices are probed every 30 s while the phone has Wi-Fi, every 4 s without it.
        if (prev != null && !prev.online) {
            val interval = if (wifi) 30_000L else 4_000L
            if (now - (askedAt[d.id] ?: 0L) < interval) return
        }
        // Online devices not heard from for 15 s also reach this point, and they are probed on
        // every check.
        askedAt[d.id] = now

        // A Bluetooth or cloud host is no LAN address: fall back to the saved host.
        val externalHost: String? = prev?.host?.takeUnless { Ble.isBle(it) || CloudLink.isCloud(it) } ?: d.host
        var host: String? = externalHost ?: Ble.hostOf(d.id)
        var info: JSONObject? = if (wifi && externalHost != null) Ie1.info(externalHost) else null
        if (wifi && (info == null || info.optString("id") != d.id)) {
            // With no scope set, no rediscovery runs; the check goes on either way.
            hubScope?.launch { rediscover() }
        }
        if (info?.optString("id") != d.id && CloudLink.reachable(d.id)) {
            // Not found on this Wi-Fi: try the cloud.
            val cloudHost = CloudLink.hostOf(d.id)
            val ci = Ie1.info(cloudHost)
            if (ci?.optString("id") == d.id) { host = cloudHost; info = ci }
        }
        // Once the device is not in front and has been offline for 2 minutes, Bluetooth is tried
        // at most every 2 minutes.
        val screenOff = !inFront(d.id) && now - (offSince[d.id] ?: now) >= 120_000
        // offSince defaults to now, so a device not yet marked offline never counts as screenOff.
        // Example: offline since 0, not in front, now 150 000: Bluetooth is tried only if the last
        // try was at least 120 000 ms ago.
        val canBle = !screenOff || now - (bleTryAt[d.id] ?: 0L) >= 120_000
        // Display devices never use Bluetooth.
        if ((info == null || info.optString("id") != d.id) && Kind.of(d.kind) != Kind.DISPLAY && canBle) {
            // Stamped before the attempt, so a failed reach also waits out the 2-minute gap.
            bleTryAt[d.id] = now
            if (!wifi) Log.i("ie-ble", "check ${d.name}: no Wi-Fi on the phone, trying Bluetooth")
            val bleHost = Ble.reach(d.id, !wifi, inFront(d.id))
            // Already on the cloud: let the Bluetooth link go again.
            if (bleHost != null && onCloudNow(d.id)) {
                Ble.dropSoon(d.id, 500L)
                return
            }
            if (bleHost != null) {
                host = bleHost
                info = Ie1.info(bleHost)
            }
        }
        if (info == null || info.optString("id") != d.id) {
            // A newer confirmation may have been stored while this read was waiting: keep it.
            if ((seenAt[d.id] ?: 0L) > now) return
            // Only the first offline read starts the timer.
            offSince.putIfAbsent(d.id, now)
            // An existing entry keeps its host; only a new entry takes externalHost.
            _live.update { m -> m + (d.id to (m[d.id] ?: Live(host = externalHost)).copy(false, true)) }
            return
        }
        // Clearing offSince makes the next outage start a fresh 2-minute timer.
        infoAt[d.id] = now
        offSince.remove(d.id)
        CloudSetup.consider(d, host, info)
        seenAt[d.id] = now

        _live.update { m ->
            val p = m[d.id] ?: Live()
            m + (d.id to p.copy(
                true, true, host, lic = info.optInt("lic", 1) == 1,
                rssi = info.optInt("rssi"), udp = info.optInt("udp", p.udp),
                acc = info.optInt("acc", 0), accMax = info.optInt("accMax", 0)))
        }
        // No capabilities known yet: pull the full state now.
        if (prev?.caps.isNullOrEmpty()) refresh(d.id)
    }
}
