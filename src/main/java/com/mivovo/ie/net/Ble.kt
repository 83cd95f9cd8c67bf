package com.mivovo.ie.net

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.pair.Pairing

import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.text.Charsets

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Device control over Bluetooth LE: finds devices by the tail of their id and
 * keeps up to [MAX_LINKS] GATT links open to them.
 */
object Ble {
  private const val TAG = "ie-ble"

  /** "ble:" + the device id — the host when there is no IP to name. */
  private const val PREFIX = "ble:"

  fun isBle(host: String?) = host?.startsWith(PREFIX) == true
  fun hostOf(id: String) = PREFIX + id

  val SERVICE: UUID = UUID.fromString("6965c001-8f3a-4b7e-9c2d-5f1e0b3a7d10")
  private val REQ = UUID.fromString("6965c002-8f3a-4b7e-9c2d-5f1e0b3a7d10")
  private val RSP = UUID.fromString("6965c003-8f3a-4b7e-9c2d-5f1e0b3a7d10")
  private val LIVE = UUID.fromString("6965c004-8f3a-4b7e-9c2d-5f1e0b3a7d10")
  private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

  private const val MAX_LINKS = 5
  private const val SCAN_RUN_MS = 25_000L
  private const val FIND_WAIT_MS = 7_000L
  private const val WANT_MS = 30_000L
  private const val GATHER_MS = 400L        // listen this long for others, then connect

  private var app: Context? = null

  /** An established link to one device. */
  internal class Link(
    private val ctx: Context, val id: String, private val device: BluetoothDevice
  ) : BluetoothGattCallback() {
    @Volatile private var gatt: BluetoothGatt? = null
    private var req: BluetoothGattCharacteristic? = null
    private var mtu = 23
    @Volatile var usedAt = System.currentTimeMillis()
    @Volatile var ready = false
    /** The device's challenge, read while the link is set up. */
    @Volatile var chal = ""
    internal val chalIn = CompletableDeferred<String>()
    /** The last setup step tried, so a failed link can say what failed. */
    @Volatile var why = ""

    // gatt callbacks are async — operations are serialised so the single
    // pending completion can't be overwritten
    private val ops = Mutex()
    private val calls = Mutex()
    private var opDone: CompletableDeferred<Int>? = null
    private var connected: CompletableDeferred<Boolean>? = null
    /**
     * Ids start from the low 16 bits of nanoTime. The mask in send() keeps them non-negative even
     * after the counter wraps.
     */
    private val rid = java.util.concurrent.atomic.AtomicInteger(((System.nanoTime() and 0xFFFF)).toInt())
    private val waiting = ConcurrentHashMap<Int, CompletableDeferred<BleFrames.Reply?>>()
    private val rspJoin = BleFrames.Joiner()
    private val liveJoin = BleFrames.Joiner()

    private var busy = false
    private val queue = ArrayList<Pair<Boolean, CompletableDeferred<Unit>>>()

    /** Connect, discover, subscribe, and read the challenge it offers — all of
     *  this before the caller asks anything. */
    suspend fun open(connectMs: Long = 15_000): Boolean {
      // A link that fails is closed.
      val ok = try { connectAndSetUp(connectMs) }
        catch (t: Throwable) { ready = false; close(); throw t }
      // Ready only after every setup step succeeded; a failed link is closed.
      ready = ok
      if (!ok) close()
      return ok
    }

    /**
     * Whole setup is capped at connectMs + 10 s, 25 s with the default.
     */
    private suspend fun connectAndSetUp(connectMs: Long): Boolean = withTimeoutOrNull(10_000 + connectMs) {
      val c = CompletableDeferred<Boolean>(); connected = c
      why = "connect"
      gatt = device.connectGatt(ctx, false, this@Link, BluetoothDevice.TRANSPORT_LE) ?: return@withTimeoutOrNull false
      val linkedUp = withTimeoutOrNull(connectMs) { c.await() }
      if (linkedUp == null) why = "connect (no answer in ${connectMs / 1000} s)"
      if (linkedUp != true) return@withTimeoutOrNull false
      why = "services"
      val g = gatt ?: return@withTimeoutOrNull false
      if (op { g.discoverServices() } != BluetoothGatt.GATT_SUCCESS) return@withTimeoutOrNull false
      val svc = g.getService(SERVICE) ?: return@withTimeoutOrNull false
      // The MTU result is ignored: on failure mtu stays 23 and pieces stay 20 bytes.
      op { g.requestMtu(247) }
      why = "characteristics"
      req = svc.getCharacteristic(REQ) ?: return@withTimeoutOrNull false
      for (uuid in listOf(RSP, LIVE)) {
        val c = svc.getCharacteristic(uuid) ?: return@withTimeoutOrNull false
        // Enabling notification locally is not enough; the device only sends once the CCCD is
        // written.
        if (!g.setCharacteristicNotification(c, true)) return@withTimeoutOrNull false
        val d = c.getDescriptor(CCCD) ?: return@withTimeoutOrNull false
        if (writeDescriptor(g, d, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothGatt.GATT_SUCCESS)
          return@withTimeoutOrNull false
      }
      why = "challenge"
      // The challenge is usually notified; ask for it only when none came.
      chal = withTimeoutOrNull(800) { chalIn.await() } ?: askChallenge() ?: return@withTimeoutOrNull false
      true
    } == true

    /** Ask for a challenge — only reached when no notification came. */
    private suspend fun askChallenge(): String? {
      val r = send(ChallengeLabel, 3000) ?: return null
      if (r.code != 200) return null
      val c = runCatching { org.json.JSONObject(r.body).optString("c") }.getOrNull()
      // Only a 16-character lowercase hex challenge is accepted.
      return c?.takeIf { it.length == 16 && it.all { ch -> ch in '0'..'9' || ch in 'a'..'f' } }
    }

    /** One request/reply, serialised on the link. An urgent turn goes ahead of
     *  anything queued that is not urgent. */
    suspend fun call(line: (Int) -> String, timeoutMs: Long, urgent: Boolean = false): BleFrames.Reply? {
      // A link not ready fails at once without queuing.
      if (!ready) return null
      return turn(urgent) { send(line, timeoutMs) }
    }

    /** One turn at a time. Urgent turns jump the queue, never the turn in hand. */
    private suspend fun <T> turn(urgent: Boolean, block: suspend () -> T): T {
      val ticket = CompletableDeferred<Unit>()
      synchronized(queue) {
        if (!busy) { busy = true; ticket.complete(Unit) }
        else if (urgent) queue.add(queue.indexOfFirst { !it.first }.let { if (it < 0) queue.size else it }, true to ticket)
        else queue.add(false to ticket)
      }
      // Leaving the line — success, failure, or being cancelled — lets the
      // next turn in. A caller that stopped waiting must give its slot back.
      try { ticket.await() } catch (e: CancellationException) {
        // When the ticket is no longer in the queue, the turn was already handed to it just as it
        // was cancelled. It must then pass the turn on, or busy stays true and every later call
        // waits forever.
        if (!synchronized(queue) { queue.removeIf { it.second === ticket } }) next()
        throw e
      }
      try { return block() } finally { next() }
    }

    private fun next() = synchronized(queue) {
      val hand = queue.removeFirstOrNull()
      if (hand == null) busy = false else hand.second.complete(Unit)
    }

    private suspend fun send(line: (Int) -> String, timeoutMs: Long): BleFrames.Reply? {
      calls.withLock {
        val id = rid.incrementAndGet() and 0x7FFFFFFF
        val c = CompletableDeferred<BleFrames.Reply?>(); waiting[id] = c
        try {
          // Write in pieces sized by the MTU actually agreed — never assume 180.
          val piece = (mtu - 4).coerceIn(20, 180)
          for (p in BleFrames.split(line(id).toByteArray(Charsets.UTF_8), piece)) {
            // A failed piece aborts the request; no reply is awaited.
            if (write(p) != BluetoothGatt.GATT_SUCCESS) return null
          }
          return withTimeoutOrNull(timeoutMs) { c.await() }
        } finally { waiting.remove(id) }
      }
    }

    fun close() {
      ready = false
      val g = gatt; gatt = null
      runCatching { g?.disconnect() }; runCatching { g?.close() }
      // Completing pending waits lets open(), op() and send() return at once instead of running to
      // their timeouts.
      connected?.complete(false); opDone?.complete(-1)
      waiting.values.forEach { it.complete(null) }
    }

    // --- gatt ops with serial completions ---
    private suspend fun op(start: () -> Boolean): Int = ops.withLock {
      // opDone holds one pending completion; the ops mutex keeps a second op from replacing it. -1
      // means the start call refused or no callback came within 5 s.
      val c = CompletableDeferred<Int>(); opDone = c
      if (!start()) return -1
      withTimeoutOrNull(5_000) { c.await() } ?: -1
    }
    private suspend fun write(p: ByteArray): Int {
      val g = gatt ?: return -1; val ch = req ?: return -1
      return op {
        if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(ch, p, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothStatusCodes.SUCCESS
        else { ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; @Suppress("DEPRECATION") ch.setValue(p); @Suppress("DEPRECATION") g.writeCharacteristic(ch) }
      }
    }
    private suspend fun writeDescriptor(g: BluetoothGatt, d: BluetoothGattDescriptor, v: ByteArray): Int = op {
      if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(d, v) == BluetoothStatusCodes.SUCCESS
      else { @Suppress("DEPRECATION") d.setValue(v); @Suppress("DEPRECATION") g.writeDescriptor(d) }
    }

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
      if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
        connected?.complete(true)
      } else {
        // Keep the status, so a failed connect can say what went wrong.
        Log.i(TAG, "$id: state $newState status $status")
        if (newState != BluetoothProfile.STATE_CONNECTED) why = "$why (status $status)"
        connected?.complete(false)
        // remove(id, this) only removes the map entry while it still points at this link. A stale
        // link closing never unregisters a newer one for the same id, and onDrop fires only for
        // the registered link.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) { if (links.remove(id, this)) { close(); onDrop?.invoke(id) } else close() }
      }
    }
    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { opDone?.complete(status) }
    override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) { if (status == BluetoothGatt.GATT_SUCCESS) this.mtu = mtu; opDone?.complete(status) }
    override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) { opDone?.complete(status) }
    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) { opDone?.complete(status) }
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) { piece(c.uuid, value) }
    @Deprecated("Android 12 and older")
    override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) { if (Build.VERSION.SDK_INT < 33) c.value?.let { piece(c.uuid, it) } }

    private fun piece(u: UUID, value: ByteArray) {
      if (u == RSP) {
        rspJoin.add(value)?.let { whole ->
          val s = String(whole, Charsets.UTF_8)
          // A challenge frame completes chalIn and is not parsed as a reply. Later challenges
          // leave chal unchanged, because a completed deferred stays at its first value.
          BleFrames.parseChallenge(s)?.let { chalIn.complete(it); return }
          // Replies whose id is no longer waiting, timed out or already answered, are dropped.
          BleFrames.parseReply(s)?.let { waiting[it.rid]?.complete(it) }
        }
      } else if (u == LIVE) liveJoin.add(value)?.let { Ie1.parseFrame(String(it, Charsets.UTF_8))?.let { f -> onFrame?.invoke(f) } }
    }
  }

  /** A connect waiting for its turn. */
  internal class Turn(val first: Boolean, val rssi: Int, val ticket: CompletableDeferred<Unit>)

  internal val links = ConcurrentHashMap<String, Link>()
  private val turns = ArrayList<Turn>()
  private var connecting = false

  /** Called when a device is heard. */
  @Volatile var onHeard: ((String) -> Unit)? = null

  /** A live frame from a linked device. */
  @Volatile var onFrame: ((Ie1.Frame) -> Unit)? = null

  /** A link was dropped. */
  @Volatile var onDrop: ((String) -> Unit)? = null

  /** When a pairing scan last ran; our own scan waits while it is recent. */
  @Volatile var pairingScanAt = 0L

  /** Heard recently enough to dial. */
  internal fun fresh(tail: String): BluetoothDevice? =
    heard[tail]?.takeIf { System.currentTimeMillis() - it.second < 60_000 }?.first

  /** Scan urgently and wait until the device is heard again after [since]. */
  internal suspend fun heardAgain(tail: String, since: Long, waitMs: Long = 3_000): Boolean {
    val now = System.currentTimeMillis()
    // Marking it urgent makes the scan run in low-latency mode.
    wanted[tail] = now; urgentAt = now; ensureScan()
    return withTimeoutOrNull(waitMs) {
      // Polls every 250 ms for a sighting newer than since.
      while ((heard[tail]?.second ?: 0L) < since) delay(250)
      true
    } == true
  }

  // --- heard recently: id tail → (device, seen at) ---
  internal val heard = ConcurrentHashMap<String, Pair<BluetoothDevice, Long>>()
  internal val rssiOf = ConcurrentHashMap<String, Int>()       // id tail → last RSSI
  private val wanted = ConcurrentHashMap<String, Long>()      // id tail → started waiting
  private val misses = ConcurrentHashMap<String, Pair<Int, Long>>()  // id tail → (misses, last)
  @Volatile private var scanJob: Job? = null
  @Volatile private var urgentAt = 0L
  private val bg = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  fun init(ctx: Context) { app = ctx.applicationContext }

  /**
   * From API 31 scanning and connecting have their own permissions; before that, scanning needs
   * fine location.
   */
  fun permissions(): Array<String> = if (Build.VERSION.SDK_INT >= 31)
    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
  else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

  fun permitted(ctx: Context): Boolean = permissions().all {
    ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
  }

  fun usable(): Boolean {
    val ctx = app ?: return false
    if (!permitted(ctx)) return false
    val a = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter ?: return false
    return a.isEnabled
  }

  fun linked(id: String) = links[id]?.ready == true

  /** Connect to a device by id over BLE; returns its host, or null. */
  suspend fun reach(id: String, urgent: Boolean = false, first: Boolean = false): String? {
    if (linked(id)) { touch(id); return hostOf(id) }
    if (!usable()) {
      Log.i(TAG, "reach $id: Bluetooth off or no permission"); return null
    }
    val ctx = app ?: return null
    // The same last-6 lowercase tail that scan results are keyed by.
    val tail = id.takeLast(6).lowercase()
    val dev = find(tail, urgent)
    if (dev == null) { Log.i(TAG, "reach $id: not heard (urgent=$urgent)"); return null }
    Log.i(TAG, "reach $id: heard, connecting")
    // No known RSSI ranks as -127, behind every measured device.
    val rssi = rssiOf[tail] ?: -127
    return withConnectTurn(first, rssi) {
      if (linked(id)) { touch(id); return@withConnectTurn hostOf(id) }
      val link = Link(ctx, id, dev)
      if (!link.open()) {
        Log.i(TAG, "reach $id: failed at ${link.why}")
        return@withConnectTurn null
      }
      // Done before inserting, so with 5 links open one is closed and the new link makes 5 again.
      makeRoom()
      links[id] = link
      hostOf(id)
    }
  }

  /** Take a turn for a new connection: one connect at a time. [first] turns go
   *  ahead of the rest; the rest go strongest signal first. */
  private suspend fun <T> withConnectTurn(first: Boolean, rssi: Int, block: suspend () -> T): T {
    val ticket = CompletableDeferred<Unit>()
    synchronized(turns) {
      val t = Turn(first, rssi, ticket)
      // A first turn with nobody connecting starts at once. A background one waits GATHER_MS (400
      // ms) so others heard meanwhile can be ranked by signal.
      if (!connecting && first) { connecting = true; ticket.complete(Unit) }
      else if (connecting) {
        // First turns go after earlier first turns but ahead of every background turn.
        if (first) turns.add(turns.indexOfFirst { !it.first }.let { if (it < 0) turns.size else it }, t)
        // background: strongest signal first
        else turns.add(turns.indexOfFirst { !it.first && it.rssi < rssi }.let { if (it < 0) turns.size else it }, t)
      } else {
        // Nobody connecting: gather the others heard meanwhile, then let the strongest in.
        connecting = true
        turns.add(t)
        // Connecting is already true during the gather, so new turns queue. The head of the list
        // is let in afterwards, which may be a first turn that arrived meanwhile.
        bg.launch { delay(GATHER_MS); nextTurn() }
      }
    }
    try {
      ticket.await()
    } catch (e: CancellationException) {
      // A caller that stopped waiting gives its slot back.
      val queued = synchronized(turns) { turns.removeIf { it.ticket === ticket } }
      // Same rule as in turn(): a ticket missing from the list had already been given the turn, so
      // it is passed on here or connecting stays true for good.
      if (!queued) nextTurn()
      throw e
    }
    try {
      return block()
    } finally {
      nextTurn()
    }
  }

  /** Hands the turn to the next one still waiting to be let on — or back to
   *  no turn, if nobody is. */
  internal fun nextTurn() = synchronized(turns) {
    val next = turns.removeFirstOrNull()
    if (next == null) connecting = false else next.ticket.complete(Unit)
  }

  /** Mark a link used. */
  internal fun touch(id: String) { links[id]?.usedAt = System.currentTimeMillis() }

  /** Keep the links under [MAX_LINKS], closing the least recently used. */
  internal fun makeRoom() {
    while (links.size >= MAX_LINKS) {
      val out = links.values.minByOrNull { it.usedAt } ?: return
      links.remove(out.id)?.close()
      onDrop?.invoke(out.id)
    }
  }

  /** One GET over a device's BLE link. */
  suspend fun get(host: String, pathAndQuery: String, timeoutMs: Long): Lan.Reply {
    val id = host.removePrefix(PREFIX)
    val link = links[id]?.takeIf { it.ready }
      ?: return Lan.Reply(-1, null)
    link.usedAt = System.currentTimeMillis()
    val dev = HomeStore.device(id) ?: return Lan.Reply(-1, null)
    val line = BleFrames.bind(pathAndQuery, dev.key, link.chal)
    // Paths starting "/ie/set" take the urgent turn.
    val r = link.call(RequestLineFunction(line), timeoutMs, pathAndQuery.startsWith("/ie/set"))
      ?: return Lan.Reply(-1, null)
    return Lan.Reply(r.code, r.body)
  }

  /** Send a lease key (and account) to a linked device. */
  suspend fun lease(id: String, keyHex: String, acc: String = ""): Boolean {
    val link = links[id]?.takeIf { it.ready } ?: return false
    val r = link.call(LeaseRequest(keyHex, link, acc), 2_500)
    return r?.code == 200
  }

  /** Drop this device's link. */
  fun drop(id: String) {
    links.remove(id)?.close()
  }

  /** Drop the link after [afterMs], if it is still the same one. */
  fun dropSoon(id: String, afterMs: Long = 3_000) {
    val link = links[id] ?: return
    // Identity check: a newer link made for the same id in the meantime is left alone.
    bg.launch { delay(afterMs); if (links[id] === link) drop(id) }
  }

  /**
   * Keys are copied first because drop() removes entries from the map.
   */
  fun dropAll() { links.keys.toList().forEach(::drop) }

  /** Find a device by id tail: from a recent sighting, or by scanning for it.
   *  Devices that keep being missed are looked for less often. */
  private suspend fun find(tail: String, urgent: Boolean): BluetoothDevice? {
    val step = Pairing.step.value
    // No finding while a pairing is under way; only Idle, Failed or Joined allow it.
    if (step != Pairing.Step.Idle && step !is Pairing.Step.Failed && step !is Pairing.Step.Joined) return null
    // A sighting under 15 s old is used without scanning.
    heard[tail]?.takeIf { System.currentTimeMillis() - it.second < 15_000 }?.first?.let { return it }
    // Backoff: a normal find waits backoff(n) after n misses; an urgent one ignores the first miss
    // and then waits one step less. After 2 misses: normal 60 s, urgent 20 s. After 1 miss: normal
    // 20 s, urgent none.
    misses[tail]?.let { (n, at) ->
      if ((!urgent || n >= 2) && System.currentTimeMillis() - at < backoff(if (urgent) n - 1 else n)) return null
    }
    val now = System.currentTimeMillis()
    wanted[tail] = now
    if (urgent) urgentAt = now
    ensureScan()
    val got = withTimeoutOrNull(FIND_WAIT_MS) {
      // Only sightings at or after the start of this wait count, so a stale entry older than 15 s
      // cannot satisfy it.
      var dev = heard[tail]?.takeIf { it.second >= now }?.first
      while (dev == null) { delay(250); dev = heard[tail]?.takeIf { it.second >= now }?.first }
      dev
    }
    if (got != null) {
      misses.remove(tail)
      return got
    }
    // Counts consecutive misses and when the last one happened; a hit resets them.
    misses[tail] = ((misses[tail]?.first ?: 0) + 1) to System.currentTimeMillis()
    return null
  }

  /** Whether advertised data says the device offers control. */
  internal fun offersControl(m: ByteArray?): Boolean =
    m != null && m.size >= 3 && m[0] == 105.toByte() && m[1] == 101.toByte() && (m[2].toInt() and 2) == 2

  /** Forget old wants; true while a wanted device is not yet both heard and linked. */
  private fun stillWanted(): Boolean {
    val now = System.currentTimeMillis()
    // A want expires after WANT_MS (30 s).
    wanted.entries.removeIf { now - it.value > WANT_MS }
    return wanted.keys.any { tail ->
      fresh(tail) == null || links.values.none { it.id.endsWith(tail, ignoreCase = true) && it.ready }
    }
  }

  @Synchronized
  private fun ensureScan() {
    if (scanJob?.isActive == true) return
    scanJob = bg.launch { scanLoop() }
  }

  internal suspend fun scanLoop() {
    val ctx = app ?: return
    while (true) {
      // The loop and its job end once nothing is wanted; a pairing scan under 15 s old pauses it.
      if (!stillWanted()) return
      // A pairing scan is running — stay out of its way.
      if (System.currentTimeMillis() - pairingScanAt < 15_000) { delay(1_000); continue }
      val scanner = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.bluetoothLeScanner
      if (scanner == null || !usable()) return
      val cb = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
          // Advertisements without a device name are ignored.
          val name = result.scanRecord?.deviceName ?: return
          val tail = name.takeLast(6).lowercase()
          heard[tail] = result.device to System.currentTimeMillis()
          rssiOf[tail] = result.rssi
          onHeard?.invoke(tail)
        }
      }
      // Low-latency scanning lasts 30 s after the last urgent request.
      val urgent = System.currentTimeMillis() - urgentAt < 30_000
      val settings = ScanSettings.Builder()
        .setScanMode(if (urgent) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_BALANCED)
        .build()
      // Empty filter list means every advertisement is reported; a throwing startScan ends the
      // loop.
      val started = runCatching { scanner.startScan(emptyList<ScanFilter>(), settings, cb) }
      started.exceptionOrNull()?.let { Log.w(TAG, "startScan", it) }
      if (started.isFailure) return
      Log.i(TAG, "scan started (urgent=$urgent, wanted=${wanted.keys})")
      try {
        // Each scan runs at most 25 s before restarting, which re-reads the urgency.
        val until = System.currentTimeMillis() + SCAN_RUN_MS
        while (System.currentTimeMillis() < until && stillWanted()) delay(500)
      } finally {
        // Stopped even when the job is cancelled.
        runCatching { scanner.stopScan(cb) }
      }
    }
  }

  /** How long to leave a device alone after [n] misses. */
  private fun backoff(n: Int): Long = when (n) {
    0 -> 0L
    1 -> 20_000L
    2 -> 60_000L
    3 -> 120_000L
    else -> 300_000L
  }
}
