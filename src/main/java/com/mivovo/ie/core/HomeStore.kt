package com.mivovo.ie.core

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** The home layout, its devices and scenes, kept in home.json. */
object HomeStore {
    /** What's on disk. */
    data class Data(
        val homeName: String = "My home",
        val rooms: List<Room> = DEFAULT_ROOMS,
        val devices: List<SavedDevice> = emptyList(),
        val scenes: List<Scene> = emptyList()
    )

    /** Notified after every local edit, with the resulting data. */
    @Volatile var onChanged: ((Data) -> Unit)? = null

    /**
     * Must stay above _data, because Data() reads DEFAULT_ROOMS while the object initialises. Ids
     * r0 to r3 are two characters long, so they never clash with addRoom's nine-character ids.
     */
    private val DEFAULT_ROOMS = listOf("Living room", "Bedroom", "Kitchen", "Stairs")
        .mapIndexed { i, n -> Room("r$i", n) }

    private val _data = MutableStateFlow(Data())
    /** The home as a live flow; every mutation goes through compare-and-set. */
    val data: StateFlow<Data> = _data

    fun device(id: String): SavedDevice? = _data.value.devices.find { it.id == id }

    private var file: File? = null

    fun init(ctx: Context) {
        if (file != null) return
        file = File(ctx.filesDir, "home.json")
        load()
    }

    /** Re-read the home from disk. */
    fun reload() { _data.value = Data(); load() }

    // ---- devices ----

    /**
     * True if saved; false when [Limits] turns a new device away. The device
     * goes into the room [Limits] picks for it, and its cached connection is
     * cleared.
     */
    fun addDevice(d: SavedDevice): Boolean {
        if (Limits.newDevice(_data.value, d.id) != null) return false
        val room = Limits.roomWithSpace(_data.value, d.roomId, d.id)
        edit { h ->
            val devices = h.devices.filter { it.id != d.id } + d.copy(roomId = room)
            h.copy(devices = devices)
        }
        DeviceHub.forget(d.id)
        return true
    }

    /**
     * Also strips the device's actions from every scene. A scene left with no actions is kept.
     */
    fun removeDevice(id: String) = edit { h ->
        h.copy(
            devices = h.devices.filter { it.id != id },
            scenes = h.scenes.map { s -> s.copy(actions = s.actions.filter { it.deviceId != id }) })
    }

    // ---- scenes ----

    fun scene(id: String): Scene? = _data.value.scenes.find { it.id == id }

    /** Insert or replace one scene, refused when [Limits] turns it away. */
    fun saveScene(s: Scene): Boolean {
        if (Limits.newScene(_data.value, s.id) != null) return false
        edit { h ->
            h.copy(scenes = if (h.scenes.any { it.id == s.id }) h.scenes.map { if (it.id == s.id) s else it }
            else h.scenes + s)
        }
        return true
    }

    fun deleteScene(id: String) = edit { it.copy(scenes = it.scenes.filter { s -> s.id != id }) }

    /**
     * "s" plus the first 8 hex digits of a random UUID, so the id is 9 characters long.
     */
    fun newSceneId(): String = "s" + UUID.randomUUID().toString().take(8)

    fun renameDevice(id: String, name: String) = editDevice(id) { it.copy(name = name) }

    /** Returns the refusal when [Limits] turns the move away; null if it moved. */
    fun moveDevice(id: String, roomId: String?): String? {
        Limits.intoRoom(_data.value, id, roomId)?.let { return it }
        editDevice(id) { it.copy(roomId = roomId) }
        return null
    }

    /** Cache the device's last known address. */
    fun setHost(id: String, host: String) {
        // Unlike the other setters, an empty host is stored as given.
        if (device(id)?.host != host) editDevice(id) { it.copy(host = host) }
    }

    /** Back-fill the exact model. */
    fun setModel(id: String, model: String) {
        // An empty value is ignored, so back-filling never clears a known model. The same rule
        // applies to kind and firmware.
        if (model.isNotEmpty() && device(id)?.model != model) editDevice(id) { it.copy(model = model) }
    }

    /** Back-fill the device kind. */
    fun setKind(id: String, kind: String) {
        if (kind.isNotEmpty() && device(id)?.kind != kind) editDevice(id) { it.copy(kind = kind) }
    }

    /** Back-fill the firmware build. */
    fun setFirmware(id: String, fw: String) {
        if (fw.isNotEmpty() && device(id)?.fw != fw) editDevice(id) { it.copy(fw = fw) }
    }

    /**
     * Apply fetched keys and accounts to our own devices. Only a real change
     * is saved and clears the hub's errors.
     */
    fun applySecrets(secrets: Map<String, Pair<String, String>>) {
        // A hand-written compare-and-set loop instead of [edit], so an unchanged home returns
        // early without a save, a hub reset or [onChanged].
        while (true) {
            val h = _data.value
            val next = h.copy(devices = h.devices.map { d ->
                val sec = secrets[d.id]
                // Shared devices never take fetched secrets. A device is only rewritten when its
                // account or key actually differs.
                if (sec != null && d.share == null && (d.acc != sec.first || d.key != sec.second))
                    d.copy(key = sec.second, acc = sec.first) else d
            })
            if (next == h) return
            if (_data.compareAndSet(h, next)) break
        }
        save()
        DeviceHub.forgetErrors()
    }

    /** Shared devices replaced wholesale; own devices stay and win on id clashes. */
    fun setShared(shared: List<SavedDevice>) {
        while (true) {
            val h = _data.value
            // Own devices keep their order and come first. Shared entries whose id matches an own
            // device are dropped.
            val own = h.devices.filterNot { it.share != null }
            val ownIds = own.map { it.id }.toSet()
            val next = h.copy(devices = own + shared.filter { it.id !in ownIds })
            if (next == h) return
            if (_data.compareAndSet(h, next)) break
        }
        save()
    }

    fun setLabel(id: String, key: String, name: String) = editDevice(id) { d ->
        val labels = if (name.isBlank()) d.labels - key else d.labels + (key to name.trim())
        d.copy(labels = labels)
    }

    // ---- home and rooms ----

    fun setHomeName(name: String) = edit { it.copy(homeName = name) }

    /** Null when [Limits] turn the room away. */
    fun addRoom(name: String): Room? {
        if (Limits.newRoom(_data.value) != null) return null
        val room = Room("r" + UUID.randomUUID().toString().take(8), name)
        edit { it.copy(rooms = it.rooms + room) }
        return room
    }

    fun renameRoom(id: String, name: String) = edit { h ->
        h.copy(rooms = h.rooms.map { if (it.id == id) it.copy(name = name) else it })
    }

    /** Deleting a room unassigns its devices; it never deletes a device. */
    fun deleteRoom(id: String) = edit { h ->
        h.copy(
            rooms = h.rooms.filter { it.id != id },
            devices = h.devices.map { if (it.roomId == id) it.copy(roomId = null) else it })
    }

    // Every per-device field change funnels through here; [edit] retries the
    // mutation against the latest value with compare-and-set.
    private fun editDevice(id: String, f: (SavedDevice) -> SavedDevice) =
        edit { h -> h.copy(devices = h.devices.map { if (it.id == id) f(it) else it }) }

    /**
     * `update` may run f more than once under contention, so f must stay free of side effects.
     * save and onChanged run once afterwards and see the latest value, which can already include a
     * later edit.
     */
    private fun edit(f: (Data) -> Data) {
        _data.update(f)
        save()
        onChanged?.invoke(_data.value)
    }

    /** Replace wholesale; [notify] also tells [onChanged]. */
    fun replaceAll(d: Data, notify: Boolean = false) {
        // This is a plain overwrite, not a compare-and-set, so a concurrent edit is lost.
        _data.value = d; save()
        if (notify) onChanged?.invoke(d)
    }

    /** Swap [expected] for [d] only if nothing else changed the home while busy. */
    fun replaceIf(expected: Data, d: Data): Boolean {
        // On success this saves but never calls [onChanged].
        if (!_data.compareAndSet(expected, d)) return false
        save()
        return true
    }

    private fun load() {
        val f = file ?: return
        if (!f.exists()) return
        // An unreadable file is kept aside as .bad.
        runCatching { _data.value = parse(JSONObject(f.readText())) }
            .onFailure { runCatching { f.copyTo(File(f.parentFile, f.name + ".bad"), overwrite = true) } }
    }

    fun parse(o: JSONObject): Data {
        val roomsArr = o.optJSONArray("rooms")
        // A missing "rooms" array gives the default rooms. An empty array gives no rooms at all.
        val rooms = if (roomsArr == null) DEFAULT_ROOMS else List(roomsArr.length()) { i ->
            val r = roomsArr.getJSONObject(i)
            // getString throws on a missing id or name, which fails the whole parse and sends load
            // to its .bad path.
            Room(r.getString("id"), r.getString("name"))
        }
        val devArr = o.optJSONArray("devices")
        val devices = if (devArr == null) emptyList() else List(devArr.length()) { i ->
            val d = devArr.getJSONObject(i)
            SavedDevice(
                id = d.getString("id"),
                name = d.getString("name"),
                roomId = d.optString("room").ifEmpty { null },
                model = d.optString("model"),
                kind = d.optString("kind"),
                key = d.optString("key"),
                host = d.optString("host").ifEmpty { null },
                fw = d.optString("fw"),
                addedAt = d.optLong("added"),
                labels = d.optJSONObject("labels")?.let { lo ->
                    lo.keys().asSequence().associateWith { lo.getString(it) }
                } ?: emptyMap(),
                acc = d.optString("acc"),
                share = d.optString("share").ifEmpty { null },
                until = d.optLong("until"))
        }
        val scArr = o.optJSONArray("scenes")
        val scenes = if (scArr == null) emptyList() else List(scArr.length()) { i ->
            val s = scArr.getJSONObject(i)
            val acArr = s.optJSONArray("actions")
            Scene(
                id = s.getString("id"),
                name = s.getString("name"),
                icon = s.optString("icon", "sparkle"),
                tint = s.optInt("tint"),
                actions = if (acArr == null) emptyList() else List(acArr.length()) { j ->
                    val a = acArr.getJSONObject(j)
                    SceneAction(a.getString("dev"), a.getString("k"), a.getString("v"), a.optString("what"))
                })
        }
        // The "v" field written by toJson is not read here.
        return Data(o.optString("home", "My home"), rooms, devices, scenes)
    }

    /**
     * Synchronized because every save reuses the same .tmp file.
     */
    @Synchronized private fun save() {
        val f = file ?: return
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(toJson(_data.value).toString())
        tmp.renameTo(f)   // atomic replace: a save can't be torn by a kill mid-write
    }

    /**
     * Own devices only, as JSON for the cloud; [split] leaves out each
     * device's key and account.
     */
    fun cloudJson(h: Data, split: Boolean): JSONObject {
        // toJson builds fresh JSON objects, so removing fields below never touches [h].
        val j = toJson(h.copy(devices = h.devices.filterNot { it.share != null }))
        if (!split) return j
        val arr = j.optJSONArray("devices") ?: return j
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            o.remove("key"); o.remove("acc")
        }
        return j
    }

    /**
     * Put our own keys/accounts back onto a remote home: prefer [secrets], then
     * the local key and account when the remote key isn't 64 characters long.
     * Local shared devices the remote doesn't hold are kept.
     */
    fun withLocal(
        remote: Data,
        local: Data,
        secrets: Map<String, Pair<String, String>>
    ): Data {
        val localById = local.devices.associateBy { it.id }
        // Shared devices in the remote copy are always dropped. Shared devices come only from the
        // local side.
        val merged = remote.devices.filterNot { it.share != null }.map { rd ->
            val sec = secrets[rd.id]
            val la = localById[rd.id]
            // Fetched secrets win. Otherwise a remote key that isn't exactly 64 characters is
            // replaced by the local own device's key and account.
            when {
                sec != null -> rd.copy(key = sec.second, acc = sec.first)
                rd.key.length != 64 && la != null && la.share == null ->
                    rd.copy(key = la.key, acc = la.acc)
                else -> rd
            }
        }
        val mine = merged.mapTo(HashSet()) { it.id }
        // A local shared device is kept unless the remote side now lists an own device with the
        // same id.
        return remote.copy(devices = merged + local.devices.filter { it.share != null && it.id !in mine })
    }

    fun toJson(h: Data): JSONObject {
        val o = JSONObject().put("v", 1).put("home", h.homeName)
        val ra = JSONArray()
        h.rooms.forEach { ra.put(JSONObject().put("id", it.id).put("name", it.name)) }
        o.put("rooms", ra)
        val da = JSONArray()
        h.devices.forEach { s ->
            val x = JSONObject().put("id", s.id).put("name", s.name)
                .put("room", s.roomId ?: "").put("model", s.model).put("kind", s.kind).put("key", s.key)
                .put("host", s.host ?: "").put("fw", s.fw).put("added", s.addedAt)
                .put("labels", JSONObject(s.labels))
                .also { if (s.acc.isNotEmpty()) it.put("acc", s.acc) }
                .also {
                    // An own device has no "share" or "until" in its JSON. An empty account is
                    // also left out.
                    if (s.share != null) it.put("share", s.share).put("until", s.until)
                }
            da.put(x)
        }
        o.put("devices", da)
        val sa = JSONArray()
        h.scenes.forEach { s ->
            val acts = JSONArray()
            s.actions.forEach { acts.put(JSONObject().put("dev", it.deviceId).put("k", it.key).put("v", it.value).put("what", it.what)) }
            sa.put(JSONObject().put("id", s.id).put("name", s.name).put("icon", s.icon).put("tint", s.tint).put("actions", acts))
        }
        o.put("scenes", sa)
        return o
    }
}
