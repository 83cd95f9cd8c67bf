package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.WifiNet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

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

    // Live state per device
    private val _live = MutableStateFlow<Map<String, Live>>(emptyMap())
    val live: StateFlow<Map<String, Live>> = _live

    // Discoverable devices not yet added, with the time they were last heard
    private val _strangers = MutableStateFlow<Map<String, Pair<Ie1.Beacon, Long>>>(emptyMap())
    val strangers: StateFlow<Map<String, Pair<Ie1.Beacon, Long>>> = _strangers

    private val held = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    private val namePushed = mutableSetOf<String>()
    private var cacheFile: java.io.File? = null
    private val lastRaw = java.util.concurrent.ConcurrentHashMap<String, String>()

    private var job: Job? = null
    private var hubScope: CoroutineScope? = null
    private val lanProbe = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    private val seenAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // Newest seq applied per device, to tell a fresh sample from a refetched old one
    private val lastSeq = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // Newest rev seen per device, to tell a config change from a plain sample
    private val revSeen = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // A rev bump within 1.5 s of this time is not refetched
    private val changedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    // Pending acks
    private val acks = java.util.concurrent.ConcurrentHashMap<String, CompletableDeferred<String>>()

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
    private val generation = ConcurrentHashMap<String, Int>()
    private val liveValues = ConcurrentHashMap<String, String>()
    private val liveLast = ConcurrentHashMap<String, String>()
    private val liveJobs = ConcurrentHashMap<String, Job>()
    private val lasting = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val infoAt = ConcurrentHashMap<String, Long>()
    private val front = Semaphore(2)
    private val back = Semaphore(3)
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    private val readAt = ConcurrentHashMap<String, Long>()
    private val askedAt = ConcurrentHashMap<String, Long>()
    private val watching = ConcurrentHashMap<String, Int>()
    private val onScreen = ConcurrentHashMap<String, Int>()
    private val lanTryAt = ConcurrentHashMap<String, Long>()
    private val helloAt = ConcurrentHashMap<String, Long>()
    private val helloFails = ConcurrentHashMap<String, Int>()
    private val cloudTryAt = ConcurrentHashMap<String, Long>()
    private val lanMiss = ConcurrentHashMap<String, Int>()
    private val offSince = ConcurrentHashMap<String, Long>()
    private val bleTryAt = ConcurrentHashMap<String, Long>()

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
        Ble.onHeard = ::heard
        Ble.onDrop = { id ->
            _live.update { cur ->
                val l = cur[id]
                // A drop is ignored unless the row's lane is BLE.
                if (l == null || !Ble.isBle(l.host)) cur
                else cur + (id to l.copy(error = "Out of range", heard = false, reachable = false, visible = true))
            }
        }
        CloudLink.onState = { id, cap, fw -> hubScope?.launch { ingest(id, "cloud", cap, fw) } }
        CloudLink.onGone = { id ->
            _live.update { cur ->
                val l = cur[id] ?: return@update cur
                if (!CloudLink.isCloud(l.host)) cur
                else cur + (id to l.copy(reachable = false, heard = false, ctrl = "LAN", visible = true))
            }
        }
        WifiNet.onChange = { gen ->
            _live.update { cur ->
                cur.mapValues { (id, l) ->
                    if (l.ctrl.contains("LAN") && !Ble.isBle(l.host) && !CloudLink.isCloud(l.host)) l.copy(reachable = false, heard = false) else l
                }
            }
            // Pick up a re-addressed device right away, not after the offline retry delay
            offSince.keys.forEach { offSince[it] = 0L }
            if (gen) hubScope?.launch {
                // Seq and rev baselines start over on a new network, so the first frame there is
                // taken as fresh and not as a rev change. lanProbe is cleared so each device can
                // be probed again.
                lastSeq.clear(); revSeen.clear(); lanProbe.clear()
            }
        }
        job = hubScope!!.launch { runHub(ctx) }
        // Runs on any end of the hub job, cancel included.
        job?.invokeOnCompletion { Ie1.closeAll() }
    }

    private fun loadCache() {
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
            fresh[d.id] = Live(visible = false, heard = false, host = d.host, caps = st.caps, fw = st.fw.ifEmpty { d.fw }, extra = st.extra, access = st.access)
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
    private fun heard(b: Ie1.Beacon) {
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
                l.copy(visible = true, heard = true, host = b.host, fw = b.fw, udpPort = b.udp)
            }
            // An unchanged row keeps the same map instance.
            if (updated == cur[b.id]) cur else cur + (b.id to updated)
        }
    }

    // A state frame from a known device
    private fun framed(f: Ie1.Frame) {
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
        _live.update { cur ->
            val l = cur[f.id] ?: Live()
            // A repeated seq is a refetched old sample. It still replaces frame and frameAt but
            // does not raise frames, so frames counts distinct samples only.
            val newSample = f.seq != lastSeq[f.id]
            lastSeq[f.id] = f.seq
            cur + (f.id to l.copy(
                visible = true, heard = true,
                frame = f.body, frameAt = now,
                frames = if (newSample) l.frames + 1 else l.frames
            ))
        }
    }

}
