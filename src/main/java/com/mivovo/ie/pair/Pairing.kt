package com.mivovo.ie.pair

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import com.espressif.provisioning.DeviceConnectionEvent
import com.espressif.provisioning.ESPConstants
import com.espressif.provisioning.ESPDevice
import com.espressif.provisioning.ESPProvisionManager
import com.espressif.provisioning.WiFiAccessPoint
import com.espressif.provisioning.listeners.BleScanListener
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.provisioning.listeners.WiFiScanListener
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Kind
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.Ie1
import com.mivovo.ie.net.Lan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

/**
 * Pairs a nearby IE device over Bluetooth and hands it the home Wi-Fi.
 *
 * Stepwise; reports in plain sentences.
 */
object Pairing {

    data class Nearby(
        val name: String,
        val device: BluetoothDevice,
        val serviceUuid: String,
        val rssi: Int,
        val seen: Long,                // when the phone last heard it
        /** The flags byte from the advert's manufacturer data, or null. */
        val flags: Int? = null,
        val clash: Boolean = false,
    ) {
        /** The name without the "ie-" prefix and the last "-" part. */
        val model get() = name.removePrefix("ie-").substringBeforeLast("-").ifEmpty { name }
        /** The part of the name after the last "-". */
        val idTail get() = name.substringAfterLast("-")
        /** Bit 0 of the flags set, and no clash. */
        val open get() = flags != null && (flags and 1) == 1 && !clash
    }

    data class Info(    // what the device reported over ie-info
        val id: String, val model: String, val kind: String,
        val name: String, val fw: String, val key: String,
    )

    sealed interface Step {
        data object Idle : Step
        data object Connecting : Step
        data object Securing : Step
        data class ChooseWifi(
            val networks: List<Network>,
            val scanning: Boolean,
            val scanFailed: Boolean = false,
        ) : Step
        data object SendingWifi : Step     // credentials in flight
        data object Joining : Step
        data class Joined(val info: Info) : Step
        data class Failed(val message: String, val canRetryPassword: Boolean = false, val canLookAgain: Boolean = false) : Step
    }

    data class Network(val ssid: String, val rssi: Int, val open: Boolean)

    private const val CONNECT_TIMEOUT_MS = 20_000L
    private const val CONNECT_TRIES = 2
    private const val ESPRESSIF = 741    // manufacturer id in the advert
    private const val JOIN_WAIT_MS = 75_000L
    private const val PROV_SERVICE = "021a9004-0382-4aea-bff4-6b3f1c5adfb4"
    private const val SECURE_TIMEOUT_MS = 20_000L

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var manager: ESPProvisionManager? = null
    internal var device: ESPDevice? = null
    private var subscribed = false
    private var scanJob: Job? = null
    private var scanSeq = 0
    internal var sendJob: Job? = null    // how long the whole send gets to get anywhere
    internal var sendSeq = 0             // bumped before each send, so a late answer to an old one cannot move on the new one
    internal var linkJob: Job? = null    // how long a BLE step gets to say anything, so a dead link cannot hold "Connecting" forever
    internal var linkSeq = 0             // bumped before each watch, so the one that has already answered cannot cancel a newer one
    internal var lastCtx: Context? = null
    internal var quietUntil = 0L         // during this stretch (a bounce), any disconnect is part of it and means nothing

    /** The other pop to try if the first one is refused, or null. */
    internal var otherPop: String? = null

    const val OPEN_POP = "00000000"

    const val DEV_POP = "00000000"

    internal var usedOpen = false
    private var confirmJob: Job? = null
    private var finishJob: Job? = null
    private var watchQuiet = false   // the current join watch reports nothing when it runs out

    internal val _nearby = MutableStateFlow<List<Nearby>>(emptyList())
    val nearby: StateFlow<List<Nearby>> = _nearby
    internal val _step = MutableStateFlow<Step>(Step.Idle)
    val step: StateFlow<Step> = _step
    var target: Nearby? = null; private set
    var info: Info? = null; internal set

    /** The last Wi-Fi details sent, kept for a retry. */
    var lastSsid: String? = null; private set
    var lastPassword: String? = null; private set
    private var lastNetworks: List<Network> = emptyList()   // the last non-empty scan
    private var formFor: String? = null                     // address of the device the saved details belong to

    /** The flags byte of manufacturer data that starts with "ie", or null. */
    internal fun flagsOf(m: ByteArray?): Int? =
        if (m != null && m.size >= 3 && m[0] == 105.toByte() && m[1] == 101.toByte()) m[2].toInt() and 0xff else null

    /**
     * Missing flags count as 0, so the answer is false.
     */
    internal fun opensWithoutCode(m: ByteArray?): Boolean = ((flagsOf(m) ?: 0) and 1) == 1

    private fun manager(ctx: Context): ESPProvisionManager =
        manager ?: ESPProvisionManager.getInstance(ctx.applicationContext).also { manager = it }

    // ── discovery ───────────────────────────────────────────────────

    fun scan(ctx: Context) {
        // Devices not heard in the last 20 s are dropped before the new scan.
        val cutoff = System.currentTimeMillis() - 20_000
        _nearby.update { list -> list.filter { it.seen > cutoff } }
        Ble.pairingScanAt = System.currentTimeMillis()
        manager(ctx).searchBleEspDevices("ie-", object : BleScanListener {
            override fun scanStartFailed() = Unit
            override fun onPeripheralFound(device: BluetoothDevice, scanResult: ScanResult) {
                val record = scanResult.scanRecord ?: return
                val name = record.deviceName ?: return
                // An advert without a service UUID falls back to the provisioning service.
                val uuid = record.serviceUuids?.firstOrNull()?.toString() ?: PROV_SERVICE
                val found = Nearby(name, device, uuid, scanResult.rssi, System.currentTimeMillis(),
                    flagsOf(record.getManufacturerSpecificData(ESPRESSIF)))
                // One entry per address: a new advert replaces the old one and moves it last.
                _nearby.update { list -> list.filter { it.device.address != device.address } + found }
            }
            override fun scanCompleted() = Unit
            override fun onFailure(e: Exception?) = Unit
        })
    }

    fun stopScan() { runCatching { manager?.stopBleScan() } }

    /** Puts the pairing down if it is under way. */
    fun leave() { if (step.value != Step.Idle) reset() }

    // ── connect (Bluetooth link) ────────────────────────────────────

    /** Up to two tries; [open] is one try. */
    private var connectTry = 0
    private var connectArgs: Triple<Nearby, String, String?>? = null

    fun connect(ctx: Context, n: Nearby, pop: String, other: String? = null) {
        connectTry = 0
        open(ctx, n, pop, other)
    }

    internal fun open(ctx: Context, n: Nearby, pop: String, other: String?) {
        connectTry++
        connectArgs = Triple(n, pop, other)
        if (device != null) {
            // Events from the old link are about to arrive; ignore them for a moment.
            quietUntil = System.currentTimeMillis() + 300
            runCatching { device?.disconnectDevice() }
            device = null
        }
        stopScan()
        if (formFor != n.device.address) {    // a different device: its network list and its password are not the last one's
            formFor = n.device.address
            lastSsid = null; lastPassword = null; lastNetworks = emptyList()
        }
        confirmJob?.cancel()
        stopWifiWork()    // drop scan and send work left from before
        failedOnce = false
        lastCtx = ctx.applicationContext
        otherPop = other?.takeIf { it != pop }
        // subscribed keeps this from registering twice, which EventBus rejects.
        if (!subscribed) { EventBus.getDefault().register(this); subscribed = true }
        target = n; info = null; usedOpen = pop == OPEN_POP
        _step.value = Step.Connecting

        val d = manager(ctx).createESPDevice(ESPConstants.TransportType.TRANSPORT_BLE, ESPConstants.SecurityType.SECURITY_1)
        d.setProofOfPossession(pop)
        device = d

        val seq = ++linkSeq
        linkJob?.cancel()
        linkJob = scope.launch {    // gives up if the link is not made in time
            delay(CONNECT_TIMEOUT_MS)
            // Acts only if no newer watch started and the step is still Connecting.
            if (seq == linkSeq && step.value == Step.Connecting) connectFailed()
        }

        d.connectBLEDevice(n.device, n.serviceUuid)
    }

    internal fun connectFailed() {
        linkJob?.cancel()
        val args = connectArgs; val ctx = lastCtx
        // connectTry is 1 after the first open, so there is exactly one retry. The retry is
        // posted, and reset or a newer watch bumping linkSeq cancels it.
        if (connectTry < CONNECT_TRIES && args != null && ctx != null) {
            // Longer than the 300 ms in open(), so the failed link's own disconnect and failure
            // events are ignored.
            quietUntil = System.currentTimeMillis() + 700
            runCatching { device?.disconnectDevice() }
            device = null
            _step.value = Step.Connecting
            val seq = ++linkSeq
            scope.launch {
                if (seq == linkSeq) {
                    val (n, pop, other) = args
                    open(ctx, n, pop, other)
                }
            }
        } else {
            runCatching { device?.disconnectDevice() }
            device = null
            fail("Could not connect over Bluetooth. Bring the phone closer to the device and try again. If it keeps failing, switch the phone's Bluetooth off and on.")
        }
    }

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: DeviceConnectionEvent) {
        when (e.eventType.toInt()) {
            1 ->    // connected
                if (step.value == Step.Connecting && device != null) { linkJob?.cancel(); readInfo() }
            2 ->    // connection failed
                if (System.currentTimeMillis() > quietUntil && step.value == Step.Connecting) connectFailed()
            3 ->    // disconnected
                if (System.currentTimeMillis() > quietUntil) {
                    val s = step.value
                    // A drop fails the pairing only in Securing, ChooseWifi and SendingWifi. While
                    // Connecting, the link timeout and event 2 handle it.
                    if (s !is Step.Joined && s != Step.Idle
                        && s !is Step.Failed && s != Step.Joining && s != Step.Connecting
                    ) {
                        val sending = step.value == Step.SendingWifi
                        fail("The Bluetooth connection dropped. Try again.")
                        // Read before fail() replaces the step. After a send, or once a watch has
                        // run out, the device may have joined anyway, so a quiet watch keeps
                        // looking without reporting.
                        if (failedOnce || sending) quietLook()
                    }
                }
        }
    }

    // ── read device info ────────────────────────────────────────────

    private fun readInfo() {
        _step.value = Step.Securing
        val d = device ?: return; val seq = ++linkSeq
        linkJob?.cancel(); linkJob = scope.launch {
            delay(SECURE_TIMEOUT_MS)
            if (seq == linkSeq && step.value == Step.Securing) fail("The device did not answer. Try again.")
        }
        d.sendDataToCustomEndPoint("ie-info", "{}".toByteArray(), object : ResponseListener {
            override fun onSuccess(returnData: ByteArray?) {
                scope.launch {
                    // A reply is dropped if a newer watch bumped linkSeq or the link was replaced
                    // since, so an answer from an old link cannot move the current pairing on.
                    if (seq != linkSeq || device !== d) return@launch
                    linkJob?.cancel()
                    val j = returnData?.let { runCatching { JSONObject(String(it)) }.getOrNull() }
                    val id = j?.optString("id").orEmpty()
                    // Only the id is required; missing fields become empty strings through
                    // optString.
                    if (j == null || id.isEmpty()) { fail("The device did not say who it is. Try again."); return@launch }
                    info = Info(id, j.optString("model"), j.optString("kind"), j.optString("name"), j.optString("fw"), j.optString("key"))
                    scanWifi()
                }
            }
            override fun onFailure(e: Exception?) {
                scope.launch {
                    if (seq != linkSeq || device !== d) return@launch
                    linkJob?.cancel()
                    // the pop was refused: try the other one, if there is one
                    val other = otherPop; val ctx = lastCtx; val n = target
                    // connect() resets the try count and leaves the other pop null, so the second
                    // pop gets a full fresh pair of tries but no further fallback after it.
                    if (other != null && ctx != null && n != null) connect(ctx, n, other)
                    else fail("The device refused the pairing code. Try again.")
                }
            }
        })
    }

    // ── wi-fi handoff ───────────────────────────────────────────────

    fun scanWifi() = scanTry(SCAN_TRIES)

    private const val SCAN_TIMEOUT_MS = 20_000L
    private const val SCAN_RETRY_MS = 2_500L
    private const val SCAN_TRIES = 5
    internal fun scanTry(left: Int) {
        val d = device ?: return
        val seq = ++scanSeq; scanJob?.cancel()
        val now = step.value as? Step.ChooseWifi
        // Keep showing the list we have while scanning again.
        _step.value = Step.ChooseWifi(now?.networks?.ifEmpty { lastNetworks } ?: lastNetworks, scanning = true, scanFailed = false)
        scanJob = scope.launch {
            delay(SCAN_TIMEOUT_MS)
            scanDone(d, seq, null, left)
        }
        d.scanNetworks(object : WiFiScanListener {
            override fun onWifiListReceived(nets: ArrayList<WiFiAccessPoint>?) {
                // security 0: an open network
                val list = nets?.mapNotNull { a -> a.wifiName?.takeIf { it.isNotBlank() }?.let { Network(it, a.rssi, a.security == 0) } }
                // Listener calls are posted to the main thread before touching state.
                scope.launch { scanDone(d, seq, list, left) }
            }
            override fun onWiFiScanFailed(e: Exception?) {
                scope.launch { scanDone(d, seq, null, left) }
            }
        })
    }

    internal fun scanDone(d: ESPDevice, seq: Int, nets: List<Network>?, left: Int) {
        if (seq != scanSeq || device !== d) return
        val cur = step.value as? Step.ChooseWifi ?: return
        // Bumped on acceptance so the timeout or a second listener call for this scan does
        // nothing.
        scanSeq++; scanJob?.cancel()
        // An empty answer is retried 2.5 s later, up to five scans in all. At the end, only a
        // failure or timeout (null) flags scanFailed; an empty list shows no error.
        if (!nets.isNullOrEmpty()) {
            lastNetworks = nets
            _step.value = Step.ChooseWifi(nets, scanning = false, scanFailed = false)
        }
        else if (left > 1) scanJob = scope.launch {
            delay(SCAN_RETRY_MS)
            if (device === d) scanTry(left - 1)
        }
        else _step.value = Step.ChooseWifi(cur.networks, scanning = false, scanFailed = nets == null)
    }

    fun sendWifi(ssid: String, password: String) { lastSsid = ssid; lastPassword = password; sendTry(ssid, password, SEND_TRIES) }

    private const val SEND_TIMEOUT_MS = 25_000L
    private const val SEND_RETRY_MS = 3_000L
    private const val SEND_TRIES = 4

    internal fun sendTry(ssid: String, password: String, left: Int) {
        val d = device ?: return
        stopWifiWork()
        // A quiet watch is left running across a resend, so it can still spot the device if an
        // earlier send got through.
        if (!watchQuiet) confirmJob?.cancel()
        // Read after stopWifiWork bumped sendSeq, so this try has its own number. refused() bumps
        // it again, so only the first of the timeout and the listener calls for a try can act.
        val seq = sendSeq
        _step.value = Step.SendingWifi

        // Runs block on the main thread, only if this send is still the current one.
        fun on(block: () -> Unit) {
            scope.launch {
                if (seq == sendSeq && device === d) block()
            }
        }

        sendJob = scope.launch {
            delay(SEND_TIMEOUT_MS)
            // Running out of time counts as a refusal and takes the same retry path.
            refused(d, seq, ssid, password, left)
        }
        d.provision(ssid, password, SendTryListener(seq, d, ssid, password, left))
    }

    /** Runs [block] on the main thread, only if send [seq] to [d] is still the current one. */
    internal fun sendTryOn(seq: Int, d: ESPDevice, block: () -> Unit) {
        scope.launch { if (seq == sendSeq && device === d) block() }
    }

    const val STUCK = "The device is stuck on the Wi-Fi it tried last and does not take new details. Switch it off and on 3 times, quickly, to put it back in pairing mode, then add it again."

    internal var failedOnce = false
    internal fun refused(d: ESPDevice, seq: Int, ssid: String, password: String, left: Int) {
        // Only a send still waiting may retry; a failure or a join in between ends it.
        if (seq != sendSeq || device !== d || step.value != Step.SendingWifi) return
        sendSeq++; sendJob?.cancel()
        // With four tries, a device that never answers takes about 4 × 25 s plus 3 × 3 s, roughly
        // 109 s, before STUCK is shown.
        if (left > 1) sendJob = scope.launch {
            delay(SEND_RETRY_MS)
            if (device === d) sendTry(ssid, password, left - 1)
        }
        else {
            fail(STUCK)
            quietLook()
        }
    }

    internal fun joined() {
        confirmJob?.cancel(); stopWifiWork()
        lastPassword = null    // no longer needed; don't hold it longer than the pair is open
        info?.let { saveJoined(it) }    // saved now, so a restart keeps it
        _step.value = info?.let { Step.Joined(it) } ?: Step.Failed("Joined, but the device details were lost. Pair it again.")
    }

    /** Saves the paired device, unless it is already saved with this key. */
    fun saveJoined(info: Info) {
        val home = HomeStore
        val already = home.device(info.id)
        // A new key re-saves. The copy keeps the name and room and clears host.
        if (already?.key == info.key) return
        val kind = Kind.of(info.kind)
        val device = already?.copy(
            model = info.model, kind = info.kind, key = info.key, host = null, fw = info.fw, addedAt = System.currentTimeMillis(),
        ) ?: SavedDevice(
            info.id, info.name.takeIf { it.isNotBlank() && it != info.model } ?: kind.label,
            home.data.value.rooms.firstOrNull()?.id, info.model, info.kind, info.key, null, info.fw,
            System.currentTimeMillis(),
        )
        // When addDevice returns false, nothing is shared.
        if (!home.addDevice(device)) { Log.w("ie-pair", "${info.id}: not saved, the home is full"); return }
        Sharing.onPaired(device)
    }

    internal fun lostWhileJoining() {
        val job = confirmJob
        if (job != null && job.isActive && !watchQuiet) return
        watchJoin(45_000L)
    }

    internal fun quietLook() {
        val job = confirmJob
        // An active watch, quiet or not, is left as it is.
        if (job != null && job.isActive) return
        watchJoin(60_000L, true)
    }

    /** True when the device answers a state query at [host]. */
    private suspend fun proves(i: Info, host: String): Boolean =
        Ie1.state(SavedDevice(
            i.id, i.name, null, i.model, i.kind, i.key, host, i.fw, 0L,
        ), host) is Ie1.Result.Ok

    /** Looks for the device on the network until it answers or [waitMs] runs out, sweeping and pausing [pauseMs] between looks. */
    internal suspend fun proven(i: Info, waitMs: Long, pauseMs: Long): Boolean {
        val until = System.currentTimeMillis() + waitMs
        // With a 2 s pause, a 60 s watch makes at most about 30 passes, fewer as each query and
        // sweep take time.
        while (System.currentTimeMillis() < until) {
            // A stranger's host is tried first, then a known device's host only while online. A
            // host that Ble.isBle marks is skipped. Each pass sweeps so the next may find it.
            val host = DeviceHub.strangers.value[i.id]?.first?.host
                ?: DeviceHub.live.value[i.id]?.takeIf { it.online }?.host
            if (host != null && !Ble.isBle(host) && proves(i, host)) return true
            Lan.sweep(Ie1.PORT, "IE1?")
            delay(pauseMs)
        }
        return false
    }

    /** Watches for the device to join, for at most [waitMs]; a [quiet] watch reports nothing if it runs out. */
    internal fun watchJoin(waitMs: Long, quiet: Boolean = false) {
        val i = info ?: return
        confirmJob?.cancel()
        watchQuiet = quiet
        confirmJob = scope.launch {
            if (proven(i, waitMs, 2_000L)) {
                // If the pairing has moved on (reset, or another device), the device is only saved
                // and the step is left alone.
                if (info === i) joined() else saveJoined(i)
            } else if (!quiet) {
                failedOnce = true
                fail("The device has not shown up on your Wi-Fi yet. Check the password, or look again.", canRetryPassword = true, canLookAgain = true)
            }
        }
    }

    /** Starts watching for the device to join again. */
    fun lookAgain() {
        if (info == null) return
        _step.value = Step.Joining
        watchJoin(60_000L)
    }

    private fun stopWifiWork() { scanSeq++; sendSeq++; scanJob?.cancel(); sendJob?.cancel() }

    /**
     * Shows the last list at once, then scans again.
     */
    fun retryPassword() { _step.value = Step.ChooseWifi(lastNetworks, scanning = false); scanWifi() }
    fun reset() {
        // The device may still join after the pairing is left; keep looking for it in the background.
        info?.let { info ->
            val gave = (watchQuiet && confirmJob?.isActive == true) || when (step.value) {
                // The device may already have the details, so a 75 s background look saves it if
                // it turns up. finishJob is not cancelled below, so it outlives the reset.
                Step.Joining, Step.SendingWifi -> true
                is Step.Failed -> (step.value as Step.Failed).canLookAgain || failedOnce
                else -> false
            }
            if (gave) { finishJob?.cancel()
                finishJob = scope.launch { if (proven(info, JOIN_WAIT_MS, 2_000L)) saveJoined(info) }
            }
        }
        // Bumping linkSeq drops pending link timeouts, retries and ie-info replies; clearing
        // connectArgs stops further connect retries.
        confirmJob?.cancel(); watchQuiet = false; stopWifiWork(); linkJob?.cancel(); linkSeq++; connectArgs = null; runCatching { device?.disconnectDevice() }; device = null
        target = null; info = null; _step.value = Step.Idle
    }

    /** An [interim] failure (wrong password, network not found) offers sending again; an [offNetwork] one offers looking again. */
    internal fun fail(msg: String, canRetryPassword: Boolean = false, canLookAgain: Boolean = false,
                      interim: Boolean = false, offNetwork: Boolean = false) {
        // A watch survives a failure only when the message offers looking again.
        if (!canLookAgain && !offNetwork) confirmJob?.cancel()
        _step.value = Step.Failed(msg, canRetryPassword || interim, canLookAgain || offNetwork)
    }
}
