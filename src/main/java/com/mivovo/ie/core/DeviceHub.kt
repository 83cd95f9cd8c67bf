package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan
import com.mivovo.ie.net.WifiNet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/**
 * Keeps the latest known [Live] state of every saved device and works out how each one is
 * reached right now: over Wi-Fi, Bluetooth or the cloud.
 *
 * Routing, per device:
 *   BLE → hold the link lease.
 *   Cloud → poke the cloud link.
 *   LAN → UDP lease, with a recheck when no fresh frame arrives.
 */
object DeviceHub {
    private const val BLE_REST_AFTER_MS = 120000L
    private const val BLE_REST_MS = 120000L
    private const val INFO_MS = 120000L
    const val NO_ANSWER = "Device did not answer"
    private const val NO_WIFI_RETRY_MS = 4000L
    private const val OFFLINE_RETRY_MS = 30000L
    private const val OFFSCREEN_MS = 30000L
    private const val QUIET_MS = 15000L
    private const val SWEEP_MS = 5000L
    private const val CLOUD_EVERY_MS = 15_000L // minimum gap between cloud hand-over tries

    // Live state per device
    /** Devices answering right now, id → live state. */
    internal val _live = MutableStateFlow<Map<String, Live>>(emptyMap())
    val live: StateFlow<Map<String, Live>> = _live

    // Discoverable devices not yet added, with the time they were last heard
    internal val _strangers = MutableStateFlow<Map<String, Pair<Ie1.Beacon, Long>>>(emptyMap())
    val strangers: StateFlow<Map<String, Pair<Ie1.Beacon, Long>>> = _strangers

    // Devices that refresh() skips while they are held.
    internal val held = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    // Devices whose saved name has already been pushed to the box, so it is only
    // pushed once.
    private val namePushed: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    private var cacheFile: java.io.File? = null
    // Last raw state read from each device.
    private val lastRaw = java.util.concurrent.ConcurrentHashMap<String, String>()

    private var job: Job? = null
    internal var hubScope: CoroutineScope? = null
    internal val lanProbe = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    // When the hub last had a reading from each device.
    internal val seenAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // Newest seq applied per device, to tell a fresh sample from a refetched old one
    private val lastSeq = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // Newest rev seen per device, to tell a config change from a plain sample
    private val revSeen = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // A rev bump within 1.5 s of this time is not refetched
    // When the box's state last changed, and when we last asked it for a read.
    private val changedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // Pending acks
    /** nonce -> pending ack of a UDP command (empty string = accepted, else the refusal). */
    internal val acks = java.util.concurrent.ConcurrentHashMap<String, CompletableDeferred<String>>()

    private val CHANNEL = Regex("c\\d+")
    /**
     * For example "s3c2" gives "3" and "c2", and "s1" gives "1" and "", which PX_FIELD maps to
     * "on".
     */
    private val STRIP_KEY = Regex("s([1-9])(c2|[a-z]?)")
    private val PX_FIELD = mapOf(
        "" to "on", "b" to "b", "e" to "e", "v" to "v", "c" to "c",
        "c2" to "c2", "n" to "n", "t" to "t", "o" to "o", "r" to "r"
    )
    internal val generation = ConcurrentHashMap<String, Int>()
    internal val liveValues = ConcurrentHashMap<String, String>()
    private val liveLast = ConcurrentHashMap<String, String>()
    private val liveJobs = ConcurrentHashMap<String, Job>()
    // Not tied to any screen: work launched here runs to its end.
    private val lasting = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val infoAt = ConcurrentHashMap<String, Long>()    // last successful /info read
    internal val front = Semaphore(2)
    internal val back = Semaphore(3)
    internal val inFlight: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val readAt = ConcurrentHashMap<String, Long>()
    internal val askedAt = ConcurrentHashMap<String, Long>() // last time this id was asked
    /** id → how many open screens are watching it. */
    // How many watch() loops are running for each device.
    private val watching = ConcurrentHashMap<String, Int>()
    internal val onScreen = ConcurrentHashMap<String, Int>()   // id -> pages showing it (speeds its own poll)
    private val lanTryAt = ConcurrentHashMap<String, Long>()  // id -> last "is my Wi-Fi back?" attempt
    private val helloAt = ConcurrentHashMap<String, Long>()    // last hello sent to this id
    private val helloFails = ConcurrentHashMap<String, Int>()  // hellos in a row with no Wi-Fi answer
    private val cloudTryAt = ConcurrentHashMap<String, Long>()  // last cloud hand-over try per device
    // Consecutive state reads that found a LAN device offline.
    private val lanMiss = ConcurrentHashMap<String, Int>()    // id -> times it did not answer on the Wi-Fi
    private val offSince = ConcurrentHashMap<String, Long>()  // id -> when it was first found offline
    private val bleTryAt = ConcurrentHashMap<String, Long>()   // id -> last Bluetooth attempt

    fun forget(id: String) {
        _strangers.update { it - id }
        // Clear an old error, flags stay until the next real beacon
        _live.update { cur ->
            val l = cur[id] ?: return@update cur
            if (l.error != null) cur + (id to l.copy(error = null)) else cur
        }
    }

    // Forgive error notes so a fixed config can be tried
    fun forgetErrors() {
        _live.update { cur -> cur.mapValues { (_, l) ->
            if (l.error != null) l.copy(error = null) else l
        } }
    }

    fun hold(id: String, on: Boolean) {
        if (on) held.add(id) else held.remove(id)
    }

    fun start(scope: CoroutineScope, ctx: android.content.Context, restart: Boolean = false) {
        if (job?.isActive == true && !restart) return
        if (job?.isActive == true && restart) {
            Log.i("ie-net", "device hub moves to the new screen")
            job?.cancel(); job = null
        }
        cacheFile = java.io.File(ctx.filesDir, "state_cache.json")
        WifiNet.start(ctx)
        Ble.init(ctx)
        val h = CoroutineExceptionHandler { _, e -> Log.e("ie-net", "device hub stopped", e) }
        // The caller's Job is inherited, so cancelling the caller's scope also stops the hub. The
        // dispatcher is replaced by Default.
        hubScope = CoroutineScope(scope.coroutineContext + Dispatchers.Default + h)
        Ble.onFrame = ::framed
        // A tail heard over Bluetooth; a dropped Bluetooth link.
        Ble.onHeard = StartTailHandler
        Ble.onDrop = DroppedLinkHandler
        // A state frame over the cloud; the cloud link to a device gone.
        CloudLink.onState = FrameHandler
        CloudLink.onGone = CloudLinkHandler
        WifiNet.onChange = WifiStateHandler
        job = hubScope!!.launch { startDeviceHub(ctx) }
        // Runs on any end of the hub job, cancel included.
        job?.invokeOnCompletion { Lan.abortAll() }
    }

    internal fun loadCache() {
        // The cache is read only while lastRaw is empty; stopForSwitch clears it so the next start
        // reads the file again.
        if (lastRaw.isNotEmpty()) return
        val f = cacheFile ?: return
        val o = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return
        // Cap the cache to the current sheet, drop deleted devices
        val fresh = mutableMapOf<String, Live>()
        HomeStore.data.value.devices.forEach { d ->
            val raw = o.optString(d.id).takeIf { it.isNotEmpty() } ?: return@forEach
            val st = Ie1.parseState(raw) ?: return@forEach
            lastRaw[d.id] = raw
            // Cached rows start unseen and unheard until a beacon or frame arrives.
            fresh[d.id] = Live(online = false, checked = false, host = d.host, caps = st.caps, fw = st.fw.ifEmpty { d.fw }, extra = st.extra, access = st.access)
        }
        // Entries already live win over cached ones, and cached rows fill in only the devices not
        // yet heard.
        _live.update { fresh + it }
    }

    private fun saveCache() {
        val f = cacheFile ?: return
        val o = JSONObject()
        // Keep only current devices, edits must not leave junk behind
        val known = HomeStore.data.value.devices.map { it.id }.toSet()
        lastRaw.filterKeys { it in known }.forEach { (id, raw) -> o.put(id, raw) }
        // Write a temp file, then rename it over the cache
        runCatching { val t = java.io.File(f.parentFile, f.name + ".tmp"); t.writeText(o.toString()); t.renameTo(f) }
    }

    fun stop() {
        // Saving runs off the caller's thread so stopping does not block on file IO.
        Thread({ saveCache() }, "ie-state-cache").start()
        Ble.dropAll()
        job?.cancel(); job = null
    }

    // Like stop, but saves the cache in place and forgets all live state
    fun stopForSwitch() {
        // Saved in place here because lastRaw is cleared right after.
        runCatching { saveCache() }
        Ble.dropAll()
        job?.cancel(); job = null
        lastRaw.clear(); seenAt.clear(); readAt.clear(); askedAt.clear(); infoAt.clear(); lanMiss.clear(); offSince.clear()
        _live.value = emptyMap(); _strangers.value = emptyMap()
    }

    /**
     * The fallback Live is not stored in the map.
     */
    fun liveOf(id: String): Live = _live.value[id] ?: Live(host = HomeStore.device(id)?.host)

    // A discoverable device was heard: stranger until added, known device gets a lane
    internal fun heard(b: Ie1.Beacon) {
        val device = HomeStore.device(b.id)
        if (device == null) {
            // A repeated beacon refreshes the last-heard time.
            _strangers.update { it + (b.id to (b to System.currentTimeMillis())) }
            return
        }
        _strangers.update { it - b.id }
        val live = _live.value
        val lane = live[b.id]?.host
        // BLE and cloud rows hold their own host string, never overwrite it with a beacon
        if (Ble.isBle(lane) || CloudLink.isCloud(lane)) {
            // A BLE or cloud row keeps its lane but records the address
            HomeStore.setHost(b.id, b.host)
            // lanProbe.add returns false while a device is already in the set, so one probe runs
            // per device until the set is cleared on a network change.
            if (lanProbe.add(b.id)) hubScope?.launch { probeDevice(b, lane, device) }
            return
        }
        HomeStore.setHost(b.id, b.host)
        HomeStore.setFirmware(b.id, b.fw)
        HomeStore.setModel(b.id, b.model)
        HomeStore.setKind(b.id, b.kind)
        seenAt[b.id] = System.currentTimeMillis()
        _live.update { cur ->
            val updated = (cur[b.id] ?: Live()).let { l ->
                l.copy(online = true, checked = true, host = b.host, fw = b.fw, udp = b.udp)
            }
            // An unchanged row keeps the same map instance.
            if (updated == cur[b.id]) cur else cur + (b.id to updated)
        }
    }

    // A state frame from a known device
    internal fun framed(f: Ie1.Frame) {
        // Frames from ids not in HomeStore are dropped.
        if (HomeStore.device(f.id) == null) return
        val now = System.currentTimeMillis()
        seenAt[f.id] = now
        // Refetch only on a version bump outside the push-save window
        f.body.optInt("rev", -1).takeIf { it >= 0 }?.let { rev ->
            val prev = revSeen.put(f.id, rev)
            // Cloud devices are refetched only while watched
            if (!watching.containsKey(f.id) && CloudLink.isCloud(liveOf(f.id).host)) return@let
            // The first rev seen for a device only sets the baseline and never triggers a refetch.
            if (prev != null && prev != rev) {
                // Skip the refetch right after our own change
                val mine = changedAt[f.id]
                // A missing changedAt counts as 0, so the refetch runs. If our change was at 10000
                // and the frame comes at 11000, the gap is 1000 ≤ 1500 and no refetch is made.
                // inFlight.add fails while a reframe for this device is pending, so there is at
                // most one at a time.
                if (now - (mine ?: 0) > 1500 && inFlight.add(f.id)) hubScope?.launch { reframe(f) }
            }
        }
        // A repeated seq is a refetched old sample. It still replaces frame and frameAt but
        // does not raise frames, so frames counts distinct samples only.
        val newSample = lastSeq.put(f.id, f.seq) != f.seq
        _live.update { cur ->
            val l = cur[f.id] ?: Live()
            cur + (f.id to l.copy(
                online = true, checked = true,
                frame = f.body, frameAt = now,
                frames = if (newSample) l.frames + 1 else l.frames
            ))
        }
    }

    suspend fun watch(id: String) {
        watching.merge(id, 1, Int::plus)
        var lastSummary = ""; var since = System.currentTimeMillis(); var lastRecheck = 0L
        try {
            while (kotlinx.coroutines.currentCoroutineContext().isActive) {
                // The loop ends once the device is no longer saved.
                val d = HomeStore.device(id) ?: break
                val l = liveOf(id)
                val summary = "host=${l.host} online=${l.online} frames=${l.freshFrame() != null} udp=${l.udp}"
                // Logs only when the summary changes, not on every 800 ms pass.
                if (summary != lastSummary) { android.util.Log.i("ie-net", "watch ${d.name}: $summary"); lastSummary = summary }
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
                    m + (id to cur.copy(online = true, checked = true, host = host, caps = q.value.caps,
                        fw = q.value.fw.ifEmpty { cur.fw }, error = null, extra = q.value.extra,
                        access = q.value.access, me = q.value.me, accx = q.value.accx,
                        capsAt = System.currentTimeMillis()))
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

    private fun patch(id: String, key: String, value: String) {
        changedAt[id] = System.currentTimeMillis()
        val num = value.toIntOrNull()
        _live.update { m ->
            val cur = m[id] ?: return@update m
            val caps = cur.caps.map { c ->
                when {
                    c.key == key && c is Capability.Toggle -> c.copy(on = value == "1")
                    c.key == key && c is Capability.Level && num != null ->
                        c.copy(value = num.coerceIn(c.min, c.max))
                    c.key == key && c is Capability.Choice && num != null -> c.copy(selected = num)
                    c.key == key && c is Capability.Colour ->
                        value.toIntOrNull(16)?.let { c.copy(rgb = it) } ?: c
                    // `all` sets the level of every channel capability.
                    key == "all" && num != null && c is Capability.Level &&
                        CHANNEL.matches(c.key) -> c.copy(value = num)
                    else -> c
                }
            }
            // A power change also updates the raw frame's `sb` and `p` flags.
            val frame = cur.frame
            val newFrame = if (key == "power" && frame != null) {
                // Works on a copy so the frame in the previous state is not mutated.
                JSONObject(frame.toString()).also { f ->
                    if (f.has("sb")) f.put("sb", if (value != "1") 1 else 0)
                    if (f.has("p")) f.put("p", if (value == "1") 1 else 0)
                }
            } else frame
            // Keep the parsed `extra` frame in sync too.
            val newExtra = cur.extra?.let { ex -> patchExtra(ex, key, value, num) }
            m + (id to cur.copy(caps = caps, extra = newExtra, frame = newFrame, capsAt = System.currentTimeMillis()))
        }
    }

    private fun patchExtra(e: JSONObject, key: String, value: String, num: Int?): JSONObject {
        // A per-strip key patches its entry of the `px` array, or every entry in sync mode.
        val match = STRIP_KEY.matchEntire(key)
        if (match != null) {
            if (e.optJSONArray("px") == null) return e
            val field = PX_FIELD[match.groupValues[2]] ?: return e
            // Strip digits 1..9 map to `px` indexes 0..8; for example, "s2c" targets index 1 with
            // the field found under "c".
            val stripIndex = match.groupValues[1].toInt() - 1
            // Copies the frame before editing, because the original object is still held by the
            // state already published through `live`.
            val r = JSONObject(e.toString())
            val arr = r.getJSONArray("px")
            val targets = if (e.optInt("sync") == 1) 0 until arr.length() else stripIndex..stripIndex
            for (i in targets) {
                // An index past the end of `px`, or an entry that isn't an object, is skipped.
                val obj = arr.optJSONObject(i) ?: continue
                // Colour fields are stored upper-cased; other fields change only when the value
                // parses as an integer.
                if (field == "c" || field == "c2") obj.put(field, value.uppercase()) else num?.let { obj.put(field, it) }
            }
            return r
        }
        if (num == null) return e
        // On fixtures with `sc`, a mode change is stored in `mi`.
        var keyMap: String = key
        if (e.has("sc") && key == "mode") {
            keyMap = "mi"
            if (!e.has("mi")) return e
        }
        // On fixtures with `sc`, the stored colour index is one higher than the set value.
        val devNum = if (e.has("sc") && key == "col") num + 1 else num
        // Returns the same object when nothing changes, so callers can leave state untouched.
        return if (e.opt(keyMap) is Number && e.optInt(keyMap) != devNum)
            JSONObject(e.toString()).put(keyMap, devNum)
        else e
    }

    /** Sends `key`=`value` as a UDP command to the device's LAN host and waits for its ack,
     *  retrying with growing timeouts. Returns Ok or Refused from the ack, Ok if a newer value
     *  superseded this one, or null when UDP can't be used or no ack arrived. */
    private suspend fun udpSet(
        d: SavedDevice, key: String, value: String, gen: Int,
    ): Ie1.Result<Unit>? {
        val st = liveOf(d.id)
        // A '|' would make the "id|key" slot name ambiguous.
        if (st.accessMax <= 0 || key.startsWith("_") || key.contains('|')) return null
        if (Ble.isBle(st.host) || CloudLink.isCloud(st.host)) return null
        val host = (st.host ?: d.host) ?: return null
        // Drops any ":port" part; the UDP port comes from `st.udp`.
        val rest = host.substringBefore(':')
        val nonce = Ie1.nonce()
        if (d.waiting) return null
        val pkt = Ie1.command(d.key, nonce, key, value, d.acc)
        val ack = CompletableDeferred<String>()
        acks[nonce] = ack
        // Retry with growing ack timeouts, since UDP may drop packets.
        val windows = longArrayOf(150, 200, 300)
        var outcome: String? = null
        try {
            for (waitMs in windows) {
                // Checked before every attempt, so a replaced value is not resent.
                if (generation[d.id + "|" + key] != gen) return Ie1.Result.Ok(Unit)  // superseded
                if (!Lan.sendUdp(rest, st.udp, pkt)) return null
                outcome = withTimeoutOrNull(waitMs) { ack.await() }
                if (outcome != null) break
            }
            outcome ?: return null                              // no ack
            seenAt[d.id] = System.currentTimeMillis()
            return if (outcome.isEmpty()) Ie1.Result.Ok(Unit)
                   else Ie1.Result.Refused(outcome)
        } finally {
            // Runs on every exit, including supersession and timeout, so `acks` does not keep
            // stale nonces.
            acks.remove(nonce)
        }
    }

    /** Applies a value locally at once and, when the device is reachable over UDP, hands it to
     *  a per-slot sender job. Returns true when the value goes out over UDP. */
    fun sendLive(id: String, key: String, value: String): Boolean {
        val slot = "$id|$key"
        val udp = liveOf(id).accessMax > 0 && !Ble.isBle(liveOf(id).host)
        // `put` returns the previous value, so a repeat is neither patched nor sent.
        if (liveLast.put(slot, value) == value) return udp    // unchanged value: still report the route
        patch(id, key, value)
        if (!udp) return false
        liveValues[slot] = value
        // One sender job per slot.
        if (liveJobs[slot]?.isActive == true) return true
        // Before the hub starts, the value is applied locally only.
        val scope = hubScope ?: return false                  // hub not started
        liveJobs[slot] = scope.launch { sendLiveJob(slot, id, key) }
        return true
    }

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
        _live.update { it + (d.id to (it[d.id] ?: Live()).copy(online = true, checked = true, host = host)) }
        return host
    }

    /** Factory-resets the device and hands the error string, or null on success, to [done]. */
    fun factoryReset(id: String, done: (String?) -> Unit) {
        // [done] runs on the main dispatcher.
        lasting.launch { com.mivovo.ie.core.factoryReset(id, done) }
    }

    /** Factory-resets the device; what comes of it is not waited for. */
    fun reset(id: String) = factoryReset(id) {}

    /**
     * Sets [key] to [value] on the device, like [sendWith]; with [refresh] its state is read
     * again afterwards. Returns the error string to show, or null on success.
     */
    suspend fun send(id: String, key: String, value: String, refresh: Boolean = true): String? {
        val d = HomeStore.device(id) ?: return "Unknown device"
        val host = bleNow(d) ?: liveOf(id).host ?: d.host ?: return NO_ANSWER
        return when (val r = Ie1.set(d, host, key, value)) {
            is Ie1.Result.Ok -> { if (refresh) refresh(id); null }
            Ie1.Result.NotPaired -> notPaired(d)
            is Ie1.Result.Refused -> r.reason
            Ie1.Result.Offline -> NO_ANSWER
        }
    }

    /** Saves the new name and pushes it to the device. */
    suspend fun rename(id: String, name: String): String? {
        HomeStore.renameDevice(id, name)
        return send(id, "_name", name)
    }

    /** Sends a licence code; the line to show comes back. */
    suspend fun license(id: String, code: String): String {
        val err = send(id, "_lic", code)
        if (err == null) recheck(id)
        return err ?: "Licence activated."
    }

    /** Puts the device back in pairing mode; the line to show comes back. */
    suspend fun pairAgain(id: String): String =
        send(id, "_pair", "1") ?: "Pairing mode for 10 minutes. The device leaves the Wi-Fi until it is paired again."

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
        var r = Ie1.setWith(d, host, key, SendWrappedR1(value, d))
        // Only a missing answer moves on; a refusal or lost pairing is returned as it stands.
        if (r == Ie1.Result.Offline && !CloudLink.isCloud(host) && CloudLink.reachable(id)) {
            r = Ie1.setWith(d, CloudLink.hostOf(id), key, SendWrapped2(value, d))
        }
        // No Bluetooth retry when the host already was Bluetooth, or for DISPLAY devices.
        if (r == Ie1.Result.Offline && !Ble.isBle(host) && Kind.of(d.kind) != Kind.DISPLAY) {
            val bleHost = Ble.reach(id, true, true)
            if (bleHost != null) {
                r = Ie1.setWith(d, bleHost, key, SendWrapped3(value, d))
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
                accessAll = info.optInt("acc", 0),
                accessMax = info.optInt("accMax", 0)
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
        onScreen.merge(id, if (on) 1 else -1, ShownSum)
        // The inFlight.add comes last, so a slot is taken only when every other check passes. It
        // returns false while a read is running. For example, a reading 6000 ms old is past the
        // 5000 ms limit.
        if (on && !CloudLink.isCloud(liveOf(id).host) &&
            System.currentTimeMillis() - (readAt[id] ?: 0L) > 5000L &&
            liveOf(id).online && inFlight.add(id)
        ) hubScope?.launch {
            try {
                refresh(id)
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
                    v.copy(online = false, checked = false, host = null)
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
            m.mapValues { (id, v) -> if (id in displays) v.copy(online = false, checked = true) else v }
        }
    }

    /** Marks the device as reached through the cloud. */
    internal fun toCloud(d: SavedDevice) {
        seenAt[d.id] = System.currentTimeMillis()
        _live.update { m ->
            m + (d.id to (m[d.id] ?: Live()).copy(online = true, checked = true, host = CloudLink.hostOf(d.id)))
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
                if (!Ble.isBle(v.host) && !onCloudNow(d.id)) m + (d.id to v.copy(online = false, checked = true))
                else m
            }
            return
        }
        seenAt[d.id] = System.currentTimeMillis()
        _live.update { m ->
            m + (d.id to (m[d.id] ?: Live()).copy(online = true, checked = true, host = looked))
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
        Log.i("ie-net", "cloud link down: ${cloudDevs.joinToString { it.name }} handed over")
        val ids = cloudDevs.map { it.id }.toSet()
        // Devices are marked offline with their saved host before any reconnect starts.
        _live.update { m -> m.mapValues { (id, live) ->
            if (id in ids) live.copy(online = false, checked = true, host = HomeStore.device(id)?.host, error = null) else live
        } }
        // Devices in front reconnect first.
        cloudDevs.sortedWith(LinkGoneByFront()).forEach { d ->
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
                hubScope?.launch { toBle(d) }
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
        if (prev != null && prev.online && now - (seenAt[d.id] ?: 0L) < QUIET_MS && (wifi || ble || cloud)) {
            val poll = if (onScreen.containsKey(d.id)) 5_000L else OFFSCREEN_MS
            // The 500 ms slack lets a check that arrives slightly early still refresh. With a 5
            // 000 ms poll, a read 4 600 ms ago qualifies (4 600 ≥ 4 500).
            if (prev.freshFrame(now) == null && now - (readAt[d.id] ?: 0L) >= poll - 500) refresh(d.id)
            if (now - (infoAt[d.id] ?: 0L) > INFO_MS) recheck(d.id)
            return
        }

        // Offline devices are probed every 30 s while the phone has Wi-Fi, every 4 s without it.
        if (prev != null && !prev.online) {
            val interval = if (wifi) OFFLINE_RETRY_MS else NO_WIFI_RETRY_MS
            if (now - (askedAt[d.id] ?: 0L) < interval) return
        }
        // Online devices not heard from for 15 s also reach this point, and they are probed on
        // every check.
        askedAt[d.id] = now

        // A Bluetooth or cloud host is no LAN address: fall back to the saved host.
        val externalHost: String? = prev?.host?.takeUnless { Ble.isBle(it) || CloudLink.isCloud(it) } ?: d.host
        var host = externalHost ?: Ble.hostOf(d.id)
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
        val screenOff = !inFront(d.id) && now - (offSince[d.id] ?: now) >= BLE_REST_AFTER_MS
        // offSince defaults to now, so a device not yet marked offline never counts as screenOff.
        // Example: offline since 0, not in front, now 150 000: Bluetooth is tried only if the last
        // try was at least 120 000 ms ago.
        val canBle = !screenOff || now - (bleTryAt[d.id] ?: 0L) >= BLE_REST_MS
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
                true, true, host, licensed = info.optInt("lic", 1) == 1,
                rssi = info.optInt("rssi"), udp = info.optInt("udp", p.udp),
                accessAll = info.optInt("acc", 0), accessMax = info.optInt("accMax", 0)))
        }
        // No capabilities known yet: pull the full state now.
        if (prev?.caps.isNullOrEmpty()) refresh(d.id)
    }
}
