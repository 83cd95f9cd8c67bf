package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.Ie1
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice control through the ie cloud: gives each eligible device a cloud access and uploads
 * the voice list of the current home.
 */
object Voice {
  private const val TAG = "ie-voice"

  /** What the screen reads. */
  data class State(
      val loaded: Boolean = false,
      val on: Boolean = false,
      val busy: Boolean = false,
      /** Ids of the devices whose cloud access the server holds. */
      val ready: Set<String> = emptySet(),
      val note: String? = null,
  )

  private val _state = MutableStateFlow(State())
  val state: StateFlow<State> = _state

  /** One operation at a time. */
  private val lock = Mutex()

  /** deviceId -> cloud access id. In memory. */
  @Volatile private var ids: Map<String, String> = emptyMap()

  /** given access -> when the device accepted it. */
  private val givenAt = ConcurrentHashMap<String, Long>()

  private var watcher: Job? = null
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  // ---- What gets spoken about --------------------------------------------------------------

  /** Own, paired stair lights, dimmers and relays. */
  fun eligible(d: SavedDevice): Boolean =
      d.share == null && !d.waiting && Kind.of(d.kind) in setOf(Kind.STAIR, Kind.DIMMER, Kind.RELAY)

  /**
   * Builds the voice list: eligible devices with their named dimmer channels, and the scenes.
   *
   * Device, channel and scene names share one namespace. Duplicates get the room appended,
   * then a differentiating number.
   */
  fun listOf(data: com.mivovo.ie.core.HomeStore.Data): JSONObject {
    val roomName = data.rooms.associate { it.id to it.name }
    val devices = data.devices.filter { eligible(it) }
    val used = mutableMapOf<String, Int>()
    fun unique(base: String, scope: String?): String {
      // Capped at 56 so that a space and the room still fit in 64. A blank name becomes "ie
      // device".
      val clean = base.trim().take(56).ifEmpty { "ie device" }
      val key = clean.lowercase()
      // merge returns the count after this name, compared case-insensitively. For three devices
      // named "Lamp" in room Hall, the names are "Lamp", "Lamp Hall", "Lamp 3".
      val n = used.merge(key, 1, Int::plus)!!
      // Scenes pass no scope, so their second duplicate gets the number 2 instead of a room.
      if (n == 1) return clean
      var i = n
      var name = if (scope != null && n == 2) "$clean $scope".take(64) else "$clean ${n}"
      while (name.lowercase() in used) { i++; name = "$clean $i" }
      used[name.lowercase()] = 1
      return name
    }
    val devsJson = JSONArray()
    for (d in devices) {
      val room = d.roomId?.let { roomName[it] }
      val obj = JSONObject().put("id", d.id)
          .put("name", unique(d.name, room))
          .put("kind", Kind.of(d.kind).id)
          .put("room", room ?: "")
          .put("model", d.model.take(16))
      if (Kind.of(d.kind) == Kind.DIMMER) {
        val chans = JSONArray()
        for ((ch, label) in d.labels.entries.mapNotNull { (k, v) ->
            val n = CHAN.find(k)?.groupValues?.get(1)?.toIntOrNull()
            if (n != null && n in 1..24 && v.isNotBlank()) n to v else null
        }.sortedBy { it.first }) {
          chans.put(JSONObject()
              .put("n", ch)
              .put("name", unique(label, room)))
        }
        obj.put("chans", chans)
      }
      devsJson.put(obj)
    }
    // Only actions on listed devices with valid keys and values are kept.
    val okDev = devices.map { it.id }.toSet()
    val scenesJson = JSONArray()
    for (sc in data.scenes) {
      val acts = JSONArray()
      for (a in sc.actions.filter {
          it.deviceId in okDev && it.key.matches(SET_KEY) && it.value.matches(SET_VAL)
      }) {
        acts.put(JSONObject().put("d", a.deviceId).put("k", a.key).put("v", a.value))
      }
      // Scenes that end up with no actions, or whose id is not 1 to 16 letters or digits, are left
      // out. They do not take a name.
      if (acts.length() > 0 && sc.id.matches(Regex("^[A-Za-z0-9]{1,16}$"))) {
        scenesJson.put(JSONObject().put("id", sc.id).put("name", unique(sc.name, null)).put("acts", acts))
      }
    }
    return JSONObject().put("devs", devsJson).put("scenes", scenesJson)
  }

  private val SET_KEY = Regex("^[a-z][a-z0-9]{0,15}$")
  private val SET_VAL = Regex("^[0-9A-Za-z.\\-]{1,16}$")
  private val CHAN = Regex("^c(\\d{1,2})$")

  /** The cloud access ids currently known for this home. */
  fun accessIds(): Set<String> = ids.values.toSet()

  private fun home(): String? = Cloud.currentHomeId()
  private fun manager(): Boolean = Sharing.state.value.canManage

  suspend fun refresh() {
    val h = home() ?: return
    val r = runCatching { CloudApi.get("/homes/$h/voice") }.getOrNull() ?: return
    // A refused answer keeps the previous ids and on flag, and only marks the state loaded.
    if (!r.ok) { _state.update { it.copy(loaded = true) }; return }
    val raw = r.body.optJSONObject("ids")
    // The server's map replaces ids whole. A reply without "ids" empties it.
    ids = raw?.keys()?.asSequence()?.associateWith { raw.optString(it) } ?: emptyMap()
    // Once the server reports off, the next sync after turning on always sends the list.
    if (!r.body.optBoolean("on")) sentList = null
    _state.update { it.copy(loaded = true, on = r.body.optBoolean("on"), ready = ids.keys) }
  }

  /** Gives a new cloud access to each device that has none yet; unreachable ones go to [missed]. */
  private suspend fun giveAccesses(devs: List<SavedDevice>, missed: MutableList<String>): JSONObject {
    val acc = JSONObject()
    for (d in devs) {
      if (ids.containsKey(d.id)) continue
      val (aid, key) = Ie1.newAccess()
      // The access is installed on the device before the server hears of it. A device that cannot
      // be reached gets no entry in acc.
      val err = DeviceHub.sendWrapped(d.id, "_acc") { n, k -> "add:$aid:${Ie1.wrap(k, n, key)}:1:0" }
      if (err == null) {
        givenAt[aid] = System.currentTimeMillis()
        // The key is sent as lowercase hex, two characters per byte.
        acc.put(d.id, JSONObject().put("a", aid).put("k", key.joinToString("") { "%02x".format(it) }))
        Log.i(TAG, "${d.name}: cloud access $aid given")
      } else { missed.add(d.name); Log.i(TAG, "${d.name}: no cloud access yet (${err})") }
      // Runs whether or not the device took the key, after it was copied into acc.
      java.util.Arrays.fill(key, 0)   // wipe the key from memory
    }
    return acc
  }

  /** Sends the list and merges the server's new identifier map. */
  private suspend fun upload(list: JSONObject, acc: JSONObject, drop: List<String>): Boolean {
    val h = home() ?: return false
    val body = JSONObject().put("list", list).put("acc", acc).put("drop", JSONArray(drop))
    val r = runCatching {
      CloudApi.put("/homes/$h/voice", body)
    }.getOrNull()
    if (r == null || !r.ok) { Log.w(TAG, "voice list not taken: ${r?.error ?: "offline"}"); return false }
    // Set only after the server accepted, so a failed upload is retried on the next sync.
    sentList = list.toString()
    val kept = r.body.optJSONArray("acc")?.let { a -> List(a.length()) { a.optString(it) }.toSet() } ?: emptySet()
    // Keeps only the identifiers the server still holds and merges in the new ones.
    ids = ids.filterKeys { it in kept } + acc.keys().asSequence().associateWith { acc.getJSONObject(it).optString("a") }
    _state.update { it.copy(on = true, ready = kept) }
    return true
  }

  /** The last list sent to the cloud. Null on a fresh process: the first sync always sends. */
  @Volatile private var sentList: String? = null

  /** Returns an explanation only when something prevented it or it ended half-done. */
  suspend fun enable(): String? = lock.withLock {
    if (!manager()) return "Only the owner or an admin of the home can turn this on."
    if (home() == null) return "Sign in first: Remote & Voice works through your ie account."
    _state.update { it.copy(busy = true, note = null) }
    try {
      // Refreshing first loads the server's ids, so devices that already hold an access are
      // skipped.
      refresh()
      val data = com.mivovo.ie.core.HomeStore.data.value
      val devs = data.devices.filter { eligible(it) }
      if (devs.isEmpty()) return "Add a device first."
      val missed = mutableListOf<String>()
      val acc = giveAccesses(devs, missed)
      val list = listOf(data)
      val ok = upload(list, acc, emptyList())
      // ids is unchanged here, so a later attempt gives those devices another access.
      if (!ok) return "The ie cloud could not be reached. Try again on the internet."
      val note = if (missed.isEmpty()) null
        else "Not reached yet: ${missed.joinToString()}. They join as soon as this phone reaches them."
      _state.update { it.copy(note = note) }
      note
    } finally {
      _state.update { it.copy(busy = false) }
    }
  }

  /** Revokes the cloud access and erases the list. The ids go only if the server did erase them. */
  suspend fun disable(): String? = lock.withLock {
    if (!manager()) return "Only the owner or an admin of the home can turn this off."
    val h = home() ?: return null
    _state.update { it.copy(busy = true, note = null) }
    try {
      refresh()
      val failed = mutableListOf<String>()
      for ((devId, aid) in ids) {
        if (HomeStore.device(devId) == null) continue   // device no longer in the home
        if (DeviceHub.sendWith(devId, "_acc") { "del:$aid" } != null) failed.add(HomeStore.device(devId)?.name ?: devId)
      }
      val r = runCatching { CloudApi.delete("/homes/$h/voice") }.getOrNull()
      // On failure ids stay, so a later disable revokes them again.
      if (r == null || !r.ok) return "The ie cloud could not be reached. Try again on the internet."
      // No ids: the next enable will give new accesses. If they were not revoked, they are the note.
      ids = emptyMap(); sentList = null
      // Replaces the whole state, so on is false and ready is empty.
      _state.update { State(loaded = true) }
      val note = if (failed.isEmpty()) null
        else "Off. ${failed.joinToString()} still hold an unused access: it is removed when you remove the device."
      note
    } finally {
      _state.update { it.copy(busy = false) }
    }
  }

  // ---- Keeping it in sync ----------------------------------------------------------------

  fun start() {
    if (watcher?.isActive == true) return
    watcher = scope.launch {
      delay(5_000)
      runCatching { sync() }
      // Retries every minute while a note is pending, otherwise every ten minutes.
      launch {
        while (true) {
          delay(if (_state.value.note != null) 60_000 else 600_000)
          val current = _state.value
          // Also syncs while not loaded, so a failed first refresh is retried.
          if (current.on || !current.loaded) runCatching { sync() }
        }
      }
      // drop(1) skips the current value, which the first sync already covers. collectLatest
      // restarts the 8 s wait on each change, so a burst of edits gives one sync.
      com.mivovo.ie.core.HomeStore.data.drop(1).collectLatest {
        delay(8_000)
        if (_state.value.on || !_state.value.loaded) runCatching { sync() }
      }
    }
  }

  /** Forgets the previous home's state and syncs the new home shortly after. */
  fun homeSwitched() {
    ids = emptyMap()
    sentList = null
    givenAt.clear()
    _state.value = State()
    scope.launch { delay(3_000); runCatching { sync() } }
  }

  suspend fun sync() {
    if (!manager() || home() == null) return
    // Skips instead of waiting when enable, disable or another sync holds the lock. The unlock in
    // finally runs only after a successful tryLock.
    if (!lock.tryLock()) return
    try {
      refresh()
      if (!_state.value.on) return
      val data = com.mivovo.ie.core.HomeStore.data.value
      val devs = data.devices.filter { eligible(it) }
      // Devices the server still maps but that are no longer eligible or in the home.
      val drop = ids.keys.filter { id -> devs.none { it.id == id } }
      // An access that an online device no longer reports, three minutes after it was given,
      // is given again.
      val now = System.currentTimeMillis()
      val lost = ids.filter { (devId, aid) ->
        val s = DeviceHub.liveOf(devId)
        (givenAt[aid] ?: 0L).let { g -> now - g > 180_000 && s.online && s.accx != null && s.accx.none { it.id == aid } }
      }.keys
      if (lost.isNotEmpty()) {
        Log.i(TAG, "cloud access missing on ${lost.joinToString { HomeStore.device(it)?.name ?: it }}: giving a new one")
        // Dropped from the phone's map only, not revoked on the device.
        ids = ids - lost
      }
      val missed = mutableListOf<String>()
      val acc = giveAccesses(devs, missed)
      val list = listOf(data)
      _state.update { it.copy(note = if (missed.isEmpty()) null else "Not reached yet: ${missed.joinToString()}. Tried again every minute.") }
      // Uploads only when something changed. An unchanged home costs only the refresh.
      if (acc.length() > 0 || drop.isNotEmpty() || list.toString() != sentList) {
        upload(list, acc, drop)
        Log.i(TAG, "voice list sent: ${devs.size} devices, ${acc.length()} new accesses, ${drop.size} dropped")
      }
    } finally { lock.unlock() }
  }
}
