package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Home sharing: who may use a home's devices, and the per-device access keys each person holds.
 * Roles and handing the home over.
 *
 * Work that touches the devices or the cloud copies of the keys runs under one lock, in order.
 */
object Sharing {

    private const val TAG = "ie-share"
    const val LINK = "https://shop.example/app/join/"

    /**
     * 24 × 60 × 60,000 = 86,400,000 ms, which is one day.
     */
    private const val INVITE_MS = 24 * 60 * 60_000L
    private const val STRAY_MS_REAL = 2 * 60_000L

    /** Cloud read loop interval. */
    private val CLOUD_READ_MS: Long get() = if (Cloud.testing) 10_000L else 30 * 60_000L

    internal val STRAY_MS: Long get() = if (Cloud.testing) 20_000L else STRAY_MS_REAL
    /** Loop interval. */
    internal val LOOP_MS: Long get() = if (Cloud.testing) 10_000L else 60_000L
    /** Loop interval while linked. */
    internal val LOOP_LINKED_MS: Long get() = if (Cloud.testing) 10_000L else 5 * 60_000L

    const val NOT_AN_INVITE = "This invite is not valid. Ask for a new one."

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Shared accounts per device.
     * Access ids of each device's live shares, by device id.
     */
    private val _shareAccs = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val shareAccs: StateFlow<Map<String, Set<String>>> = _shareAccs

    /** Device -> parsed key entry, read from my key doc. */
    @Volatile private var secrets = emptyMap<String, Pair<String, String>>()
    /**
     * These maps are swapped for new ones and never changed in place, so readers on any thread see
     * a whole map.
     * Per-uid key docs.
     * Wrapped key entries per member uid, keyed by device id.
     */
    @Volatile private var allKeys = emptyMap<String, Map<String, String>>()
    @Volatile private var revokeList = emptyMap<String, List<String>>()
    @Volatile private var keysLoaded = false    // reconcile is gated on the cloud read once per pass
    // Set once a home doc has arrived.
    @Volatile private var docSeen = false
    fun secrets() = secrets

    @Volatile private var homeId: String? = null
    @Volatile internal var ownerUid: String? = null   // owner of the current home
    @Volatile internal var uid: String? = null

    @Volatile private var roles = emptyMap<String, Role>() // member roles from the home doc
    // a key handover is pending: the owner re-keys its devices, then reports handover-done
    @Volatile private var xfer = false

    private var loop: Job? = null
    private var recheck: Job? = null      // re-run while stray devices remain

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One worker at a time.
    // Serialises membership changes against the cloud.
    private val work = Mutex()
    private val random = SecureRandom()

    // When each device|access pair was first seen with nobody in the home to account for it.
    private val strays = HashMap<String, Long>()
    private val reported = HashMap<String, Long>()

    // ---- keys plane http (/keys/{uid}) -------------------------------------


    internal suspend fun keysMerge(h: String, who: String, set: Map<String, String>, remove: List<String> = emptyList()) {
        val r = CloudApi.post("/homes/$h/keys/$who/merge", JSONObject()
            .put("set", JSONObject(set)).put("remove", JSONArray(remove)))
        if (!r.ok) error("keys: ${r.error}")
    }

    // ---- revocation plane http (/revoke) -----------------------------------


    internal suspend fun revoke(h: String, add: Map<String, List<String>> = emptyMap(),
                               remove: Map<String, List<String>> = emptyMap()) {
        val r = CloudApi.post("/homes/$h/revoke",
            JSONObject().put("add", revokeJson(add)).put("remove", revokeJson(remove)))
        if (!r.ok) error("revoke list: ${r.error}")
    }

    private fun revokeJson(m: Map<String, List<String>>) = JSONObject().apply {
        for ((d, us) in m) put(d, JSONArray(us))
    }

    /**
     * Empty or non-string values are dropped, so such entries never reach parseEntry.
     */
    private fun strMap(o: JSONObject) = o.keys().asSequence().mapNotNull { k ->
        (o.optString(k).takeIf { it.isNotEmpty() })?.let { k to it }
    }.toMap()

    /** Adopt a freshly-fetched home doc. */
    fun onHomeDoc(doc: HomeDoc, me: String) {
        homeId = doc.id; uid = me
        val owner = doc.getString("owner") ?: me
        ownerUid = owner
        roles = doc.strings("roles").mapNotNull { (u, s) -> Role.of(s)?.let { u to it } }.toMap()
        var names = doc.strings("names"); xfer = doc.has("xfer")
        // The owner check comes first, so the owner is OWNER even if the roles map also lists
        // them. A member with no known role falls back to MEMBER.
        val myRole = if (owner == me) Role.OWNER else roles[me] ?: Role.MEMBER
        // Fill in my own name when the doc has none.
        if (names[me].isNullOrBlank()) names = names + (me to Cloud.myName())
        // The owner always heads the list; the others are sorted by role order, then by name.
        val people = (listOf(Person(owner, names[owner].orEmpty(), Role.OWNER)) +
            roles.entries.sortedWith(compareBy({ it.value }, { names[it.key].orEmpty() }))
                .map { Person(it.key, names[it.key].orEmpty(), it.value) })
        // A doc without "v" counts as version 1, so it is not shared; sharing starts at version 4.
        val shared = (doc.getLong("v") ?: 1) >= 4
        docSeen = true
        // The previous state is captured before the update so the changes in people, role and
        // handover can be detected below.
        val old = _state.value
        _state.update { it.copy(shared = shared, me = myRole, people = people, handover = xfer) }
        if (shared) {
            // Returning to a managing role clears keysLoaded so the key docs are read again rather
            // than reused from before the demotion.
            if (_state.value.canManage && !old.canManage) keysLoaded = false  // re-promotion
            listen()
            if (old.people != people || old.me != myRole || old.handover != xfer) kick()
        }
        // An empty old roster means this is the first doc since reset, so key sync runs only when
        // a known roster actually changes.
        if (_state.value.canManage && old.people.isNotEmpty() && old.people != people)
            scope.launch { refreshInviteList() }
    }

    fun reset() {
        loop?.cancel(); loop = null; recheck?.cancel(); recheck = null
        homeId = null; ownerUid = null; roles = emptyMap(); xfer = false
        secrets = emptyMap(); allKeys = emptyMap(); revokeList = emptyMap(); keysLoaded = false; docSeen = false
        synchronized(strays) { strays.clear() }
        _shareAccs.value = emptyMap()
        _state.value = State()
    }

    /** One key entry -> (devId8, key), or null if malformed: 8 chars, ':', 64 chars,
     *  then any further parts. A bare 64-char key maps to an empty device id. */
    private fun parseEntry(e: String): Pair<String, String>? {
        val p = e.split(':')
        // A 64-char key without ':' splits into one part.
        if (p.size == 1 && e.length == 64) return "" to e
        // Parts after the key are ignored, so "abcd1234:<64 chars>:x" still parses.
        if (p.size >= 2 && p[0].length == 8 && p[1].length == 64) return p[0] to p[1]
        return null
    }

    /** Start the loop once home and uid are known and none is running. */
    private fun listen() {
        // The loop != null guard stops repeated home docs from starting a second loop.
        if (homeId == null || uid == null || loop != null) return
        loop = scope.launch { listenForKeys() }
    }

    /** Handles a keys notice for [who]. */
    fun onKeysNotice(who: String) { scope.launch { com.mivovo.ie.core.onKeysNotice(who) } }

    /** Re-read my key doc into [secrets]. A 403 hands over to the removal check. */
    internal suspend fun refreshMine() {
        val h = homeId ?: return; val me = uid ?: return
        if (!_state.value.shared) return
        val r = CloudApi.get("/homes/$h/keys/$me")
        // A 404 means there is no key doc yet and empties secrets. Any other code besides 200 and
        // 403 leaves secrets as they were.
        val o = when {
            r.code == 200 -> r.body.optJSONObject("d") ?: JSONObject()
            r.code == 403 -> { Cloud.checkRemoved(h); return }
            r.code == 404 -> JSONObject()
            else -> return
        }
        val m = strMap(o)
        secrets = m.mapNotNull { (dev, e) -> parseEntry(e)?.let { dev to it } }.toMap()
        HomeStore.applySecrets(secrets)
        countWaiting()
    }

    // Record the keys one member has shared; merged into what we already hold unless replace is set.
    internal fun noteKeys(uid: String, ks: Map<String, String>, replace: Boolean = false) {
        // For an id present in both maps, the value in ks wins.
        val merged = if (replace) ks else (allKeys[uid] ?: emptyMap()) + ks
        allKeys = allKeys + (uid to merged)
    }

    private fun applyKeys(docs: Map<String, JSONObject>) {
        val m = HashMap<String, Map<String, String>>()
        var revokedAt: Map<String, List<String>> = emptyMap()
        docs.forEach { (uid, d) ->
            if (uid == "_revoke") {
                // The "_revoke" doc holds string lists per entry instead of keys.
                revokedAt = d.keys().asSequence().associateWith { id ->
                    d.optJSONArray(id)?.let { arr -> List(arr.length()) { arr.optString(it) } }.orEmpty()
                }
            } else m[uid] = strMap(d)
        }
        // The keyring is replaced whole, not merged, so members missing from docs are dropped.
        // keysLoaded is set only after both maps are assigned.
        allKeys = m
        revokeList = revokedAt
        keysLoaded = true
    }

    // Reload the home's whole keyring from the cloud.
    internal suspend fun refreshAll() {
        val h = homeId ?: return
        val r = CloudApi.get("/homes/$h/keys")
        if (r.code == 403) {
            // A 403 marks the keys unloaded before checking whether we were removed from the home.
            keysLoaded = false
            Cloud.checkRemoved(h)
            return
        }
        // Other failures keep the keys already held.
        if (!r.ok) return
        applyKeys(r.body.optJSONObject("docs")?.let { docs ->
            docs.keys().asSequence().associateWith { docs.getJSONObject(it).optJSONObject("d") ?: JSONObject() }
        }.orEmpty())
    }

    private fun countWaiting() {
        val n = HomeStore.data.value.devices.count { it.share == null && it.waiting }
        _state.update { it.copy(waiting = n) }
    }


    fun accessRefused(d: SavedDevice) {
        val h = homeId ?: return
        if (d.acc.isEmpty() || d.share != null || d.waiting || !_state.value.shared) return
        val now = System.currentTimeMillis()
        // Ask again at most once an hour per device.
        synchronized(reported) {
            if (now - (reported[d.id] ?: 0L) < 3_600_000) return
            // The time is stored before the request is launched, so a request that fails is still
            // not retried within the hour. Check and store share one lock, so concurrent refusals
            // launch only one request.
            reported[d.id] = now
        }
        Log.i("ie-share", "${d.name}: refused access ${d.acc}, asking for it again")
        scope.launch { val u = uid; if (u != null) revokeRefusedDevice(h, d) }
    }

    fun kick() {
        scope.launch {
            val u = uid; val h = homeId
            if (u != null && h != null) kickReconcile()
        }
    }

    fun onForeground() {
        countWaiting()
        if (_state.value.shared || docSeen) kick()
        scope.launch { loadMySharesOnForeground() }
    }

    // Upload the keys of the devices we own under our entry in the home's keyring.
    // Returns null on success, otherwise an error message.
    suspend fun ownerKeysUp(h: String, me: String): String? = try {
        val ownKeys = HomeStore.data.value.devices.filter { it.share == null && !it.waiting && it.acc.isEmpty() }.associate { it.id to it.key }
        val r = CloudApi.put("/homes/$h/keys/$me", JSONObject().put("d", JSONObject(ownKeys)))
        if (!r.ok) throw IllegalStateException(r.error.toString())
        // This runs only after the upload succeeded. replace drops ids of devices we no longer own
        // from our entry.
        noteKeys(me, ownKeys, replace = true)
        secrets = ownKeys.mapValues { (_, k) -> "" to k }
        null
    } catch (e: Exception) { Log.w("ie-share", "owner keys", e); "Could not prepare sharing: ${e.message}" }

    // Start the share update for a newly paired device.
    fun onPaired(d: SavedDevice) {
        val h = homeId ?: return
        val u = uid ?: return
        if (!_state.value.shared) return
        scope.launch { com.mivovo.ie.core.onPaired(u, h, d) }
    }

    /**
     * Brings the devices' access lists and the stored keys in line with the people of the home:
     * finishes a pending handover, takes back revoked accesses, drops the keys of people who left
     * and grants access to everyone still missing it.
     */
    suspend fun reconcile() {
        work.withLock {
            val home = homeId ?: return@withLock
            val myUid = uid ?: return@withLock
            val st = _state.value
            var devices = HomeStore.data.value.devices.filter { it.share == null && !it.waiting }

            // With no sharing, only an owner that has seen the home document clears strays, and
            // every access counts as stray because none is held.
            if (!st.shared) {
                if (!docSeen || st.me != Role.OWNER) return@withLock
                takeOffStrays(devices, emptySet())
                val empty = synchronized(strays) { strays.isEmpty() }
                if (!empty && recheck?.isActive != true) {
                    // The relaunched pass waits on the lock until this one returns, and at most
                    // one waits at a time.
                    recheck = scope.launch { reconcile() }
                }
                return@withLock
            }
            if (!st.canManage) return@withLock

            // Reset before the read so that a failed or partial refresh stops the pass before it
            // acts on old keys.
            keysLoaded = false
            runCatching { refreshAll() }.exceptionOrNull()?.let { Log.w("ie-share", "keys", it) }
            if (!keysLoaded) return@withLock

            val owner = ownerUid
            val handover = xfer
            val amOwner = st.me == Role.OWNER && owner == myUid

            if (amOwner && handover) {
                // re-key every owned device; the handover counts as done only when all of them are
                var done = true
                for (device in devices) {
                    // Ownership can change during the loop, so it is checked again before each
                    // device.
                    if (ownerUid != myUid || _state.value.me != Role.OWNER) {
                        done = false
                        break
                    }
                    if (device.acc.isNotEmpty()) {
                        done = false
                        continue
                    }
                    if (!DeviceHub.liveOf(device.id).online) {
                        done = false
                        continue
                    }
                    // An "_rk:" marker means this device was already re-keyed, so a repeated pass
                    // does not re-key it again.
                    if (allKeys[myUid]?.get("_rk:" + device.id) != null) continue

                    val key = ByteArray(32)
                    random.nextBytes(key)
                    val err = DeviceHub.sendWrapped(device.id, "_rekey") { _, _ -> hex(key) }
                    if (err == null) {
                        val fresh = hex(key)
                        // The secret in use is applied first, then the cloud copy is written and,
                        // once stored, noted locally.
                        HomeStore.applySecrets(mapOf(device.id to ("" to fresh)))
                        val keys = mapOf(device.id to fresh, "_rk:" + device.id to "1")
                        runCatching { keysMerge(home, myUid, keys) }
                            .onSuccess { noteKeys(myUid, keys) }
                            .onFailure { Log.w("ie-share", "rekey keys", it); done = false }
                    } else {
                        done = false
                    }
                    key.fill(0)
                }
                if (done) {
                    runCatching { CloudApi.post("/homes/$home/handover-done") }
                }
                // The secrets just applied can change the device list, so it is read again.
                devices = HomeStore.data.value.devices.filter { it.share == null && !it.waiting }
            }

            val others = st.people.filter { it.role != Role.OWNER }
            val keep = others.map { it.uid }.toSet() + setOfNotNull(owner)

            // device id -> accesses to take back: queued revokes plus the keys of people who left
            val drop = HashMap<String, MutableList<String>>()
            for ((dev, accs) in revokeList) {
                drop.getOrPut(dev) { ArrayList() }.addAll(accs)
            }
            // "_revoke" is a queue of accesses to take back and does not belong to a person.
            val gone = allKeys.keys.filter { it != "_revoke" && it !in keep }
            for (person in gone) {
                for ((dev, entry) in allKeys[person] ?: emptyMap()) {
                    parseEntry(entry)?.first?.takeIf { it.isNotEmpty() }?.let {
                        drop.getOrPut(dev) { ArrayList() }.add(it)
                    }
                }
            }

            // device id -> accesses no longer on the device
            val cleared = HashMap<String, MutableList<String>>()
            for ((dev, accs) in drop) {
                val device = devices.firstOrNull { it.id == dev }
                val live = DeviceHub.liveOf(dev)
                for (acc in accs.distinct()) {
                    // accx is tried first, then the plain access list. If neither is known, the
                    // access is assumed present and is sent.
                    val present = live.accx?.any { it.id == acc } ?: live.access?.contains(acc) ?: true
                    // An access that is absent, or on a device not in the list, counts as cleared
                    // without sending anything.
                    if (device == null || !present) {
                        cleared.getOrPut(dev) { ArrayList() }.add(acc)
                        continue
                    }
                    // The access this app itself uses on the device is never taken back.
                    if (acc == device.acc) continue
                    // a manager other than the owner may only take back non-admin accesses it can see
                    if (!amOwner) {
                        val accx = live.accx
                        val allowed = if (accx != null) {
                            !accx.any { it.id == acc && it.kind == Role.ADMIN.kind }
                        } else {
                            false
                        }
                        if (!allowed) continue
                    }
                    if (!live.online) continue
                    val err = DeviceHub.sendWith(dev, "_acc") { acc }
                    if (err == null) {
                        cleared.getOrPut(dev) { ArrayList() }.add(acc)
                    }
                }
            }
            if (cleared.isNotEmpty()) {
                // Only devices with queued revokes are reported. The keys of people who left are
                // handled below.
                val queued = cleared.filter { revokeList[it.key] != null }
                if (queued.isNotEmpty()) {
                    runCatching { revoke(home, remove = queued) }
                }
            }

            // a person who left loses the cloud copy of their keys once none is left on a device
            for (person in gone) {
                val left = (allKeys[person] ?: emptyMap()).filter { (dev, entry) ->
                    val acc = parseEntry(entry)?.first
                    // Entries with an empty access id do not keep the cloud copy alive.
                    acc != null && acc.isNotEmpty() && cleared[dev]?.contains(acc) != true
                }
                if (left.isNotEmpty()) continue
                runCatching { CloudApi.delete("/homes/$home/keys/$person") }
            }

            for (device in devices) {
                val live = DeviceHub.liveOf(device.id)
                if (!live.online) continue
                if (live.accessAll <= 0) continue
                if (live.accx == null) continue
                var wrote = false
                for (person in others) {
                    val kind = person.role.kind
                    // admins are only keyed by the owner
                    if (kind == Role.ADMIN.kind && !amOwner) continue
                    val parts = allKeys[person.uid]?.get(device.id)?.split(':')
                    // a bare key waits until this device has been re-keyed
                    if (parts != null && parts.size == 1 && allKeys[myUid]?.get("_rk:" + device.id) == null) continue
                    // An access counts as held only with three parts, a kind matching the role,
                    // and the device listing that id with that kind.
                    val held = parts != null && parts.size == 3 && parts[2] == kind.toString() &&
                        live.accx.any { it.id == parts[0] && it.kind == kind }
                    if (held) continue

                    // A stored 8-character id and 64 hex characters (32 bytes) are reused, so the
                    // cloud entry still matches. Otherwise a new id and a fresh 32-byte secret are
                    // made.
                    val valid = parts?.takeIf { it.size >= 2 && it[0].length == 8 && it[1].length == 64 }
                    val accId = valid?.get(0) ?: Ie1.newAccess().first
                    val secret = valid?.get(1)?.let { unhex(it) } ?: ByteArray(32).also { random.nextBytes(it) }
                    val err = DeviceHub.sendWrapped(device.id, "_acc") { _, _ -> "$accId:${hex(secret)}:$kind" }
                    if (err != null) {
                        Log.i("ie-share", "${device.name}: access for ${person.name} not made: $err")
                    } else {
                        wrote = true
                        // The entry format is "id:hexsecret:kind", the same string sent to the
                        // device.
                        val entry = accId + ":" + hex(secret) + ":" + kind
                        runCatching {
                            keysMerge(home, person.uid, mapOf(device.id to entry))
                            noteKeys(person.uid, mapOf(device.id to entry))
                        }
                    }
                    // The secret is wiped whether it was reused or freshly made.
                    secret.fill(0)
                }
                // A cloud device is only read again after a write, or once CLOUD_READ_MS has
                // passed since its last read.
                if (wrote || !CloudLink.isCloud(live.host) || DeviceHub.readAgo(device.id) >= CLOUD_READ_MS) {
                    DeviceHub.refresh(device.id)
                }
            }

            if (amOwner) {
                // Every access id in any stored entry is held, including those of people who left
                // and are still pending.
                val held = allKeys.values.flatMap { keys -> keys.values.mapNotNull { parseEntry(it)?.first } }.toSet()
                takeOffStrays(devices, held)
            }
        }
    }

    private suspend fun takeOffStrays(devices: List<SavedDevice>, peopleKnown: Set<String>) {
        // Until Voice has loaded, its access ids are missing and its entries would look stray.
        if (!Voice.state.value.loaded) return
        val accounted = peopleKnown + Voice.accessIds()
        val now = System.currentTimeMillis()
        val stillStray = HashSet<String>()
        for (d in devices) {
            val live = DeviceHub.liveOf(d.id)
            val accx = live.accx
            if (!live.online || accx == null) continue
            if (d.acc.isNotEmpty()) continue
            for (e in accx) {
                if (e.kind != Role.MEMBER.kind && e.kind != Role.ADMIN.kind) continue
                if (e.id in accounted) continue
                val key = "${d.id}|${e.id}"
                stillStray.add(key)
                // getOrPut keeps the first-seen time across passes. The map is a plain HashMap, so
                // every access is synchronized.
                val first = synchronized(strays) { strays.getOrPut(key) { now } }
                if (now - first < STRAY_MS) continue
                // Once the revoke goes through, forget the key.
                val sent = DeviceHub.sendWith(d.id, "_acc") { JSONObject().put("a", e.id).toString() }
                // A null result counts as done. On any other result the key stays, so the next
                // pass retries with its original first-seen time.
                if (sent == null) {
                    Log.i("ie-share", "${d.name}: access ${e.id} belonged to nobody in the home: taken off")
                    stillStray.remove(key)
                }
            }
        }
        // Keys not seen in this pass are dropped, so a pair that goes away and comes back starts
        // its STRAY_MS wait again.
        synchronized(strays) { strays.keys.retainAll(stillStray) }
    }

    /** A 8-character invite code, with no ambiguous characters. */
    fun newCode(): String {
        val alphabet = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
        // There are 32 symbols, so 32^8 = 2^40, about 1.1 trillion codes.
        return CharArray(8) { alphabet[random.nextInt(alphabet.length)] }.concatToString()
    }

    fun linkFor(code: String, device: Boolean = false) =
        "https://app.example/app/join/?${if (device) "s" else "c"}=$code"

    /** Picks an invite code out of whatever was dropped in: the bare text or a link. */
    fun codeIn(text: String): Pair<String, Boolean>? {
        val t = text.trim()
        // Links match in either case and are uppercased. The "s" parameter marks a device invite.
        Regex("""[?&]([cs])=([0-9A-Za-z]{8})""").find(t)?.let {
            return it.groupValues[2].uppercase() to (it.groupValues[1] == "s")
        }
        // Dashes and spaces are stripped, so "abcd-efgh" gives ("ABCDEFGH", false).
        val bare = t.uppercase().replace("-", "").replace(" ", "")
        if (bare.length == 8 && bare.all { it in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }) return bare to false
        return null
    }

    /** Creates an invite (live for 24 hours) and returns the code to send. Owner/admin only. */
    suspend fun createInvite(role: Role, myName: String): Pair<String?, String?> {
        val h = homeId ?: return null to "Sign in first: sharing needs your account."
        if (uid == null) return null to "Sign in first"
        if (!_state.value.canManage) return null to "Only the owner or an admin can invite."
        if (role == Role.ADMIN && _state.value.me != Role.OWNER) return null to "Only the owner can invite an admin."
        if (_state.value.people.size >= 20) return null to "A home holds 20 people at most."
        val code = newCode()
        return try {
            val r = CloudApi.post("/invites", JSONObject().put("code", code).put("h", h).put("role", role.id)
                .put("byName", myName).put("home", HomeStore.data.value.homeName)
                .put("exp", System.currentTimeMillis() + INVITE_MS))
            if (!r.ok) return null to "Could not make the invite: ${r.error}"
            refreshInvites()
            code to null
        } catch (e: Exception) {
            Log.w("ie-share", "invite", e); null to "Could not make the invite: ${e.message}"
        }
    }

    suspend fun refreshInvites() {
        val h = homeId ?: return
        try {
            val r = CloudApi.get("/homes/$h/invites")
            if (!r.ok) return
            val arr = r.body.optJSONArray("invites") ?: JSONArray()
            val now = System.currentTimeMillis()
            val live = (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                val exp = o.optLong("exp")
                // A missing exp reads as 0 and is dropped as expired. An unknown role falls back
                // to MEMBER.
                if (exp < now) null else Invite(o.getString("code"), Role.of(o.optString("role")) ?: Role.MEMBER, exp)
            }.sortedBy { it.exp }
            _state.update { it.copy(invites = live) }
        } catch (e: Throwable) { Log.w("ie-share", "invites", e) }
    }

    suspend fun cancelInvite(code: String): String? {
        return try {
            val res = CloudApi.delete("/invites/$code")
            if (!res.ok) return "Could not cancel it: ${res.error}"
            refreshInvites()
            null
        } catch (e: Exception) {
            "Could not cancel it: ${e.message}"
        }
    }

    /**
     * Looks an invite up by its code. Returns the invite, or a message telling
     * why it cannot be used.
     */
    suspend fun lookUp(code: String): Pair<InviteInfo?, String?> {
        return try {
            val res = CloudApi.get("/invites/$code")
            val b = res.body
            if (res.code == 404 || res.code == 400)
                return null to "This invite is not valid. Ask for a new one."
            if (!res.ok) return null to "Could not read the invite: ${res.error}"
            // optString gives the text "null" for a JSON null, so isNull is checked first; null or
            // empty means unused.
            if (!b.isNull("used") && b.optString("used").isNotEmpty())
                return null to "This invite was already used. Ask for a new one."
            // A missing exp reads as 0, so the invite counts as expired.
            if (b.optLong("exp") < System.currentTimeMillis())
                return null to "This invite has expired. Ask for a new one."
            // getString throws when "h" is absent; the catch turns that into a read error.
            InviteInfo(
                code,
                b.getString("h"),
                b.optString("home").ifEmpty { "a home" },
                Role.of(b.optString("role")) ?: Role.MEMBER,
                b.optString("byName")
            ) to null
        } catch (e: Exception) {
            null to "Could not read the invite: ${e.message}"
        }
    }

    private suspend fun refreshHome() {                    // read the truth back
        val id = homeId ?: return
        // Failure here is dropped; the removal has already succeeded.
        val res = runCatching { CloudApi.get("/homes/$id") }.getOrNull() ?: return
        if (res.ok) Cloud.noteHome(HomeDoc(id, res.body))
    }

    /**
     * Removes the person with uid [who] from the home. Returns null on success
     * (or when no such person is listed), otherwise a message for the user.
     */
    suspend fun remove(who: String): String? {
        val id = homeId ?: return "Not signed in"
        val value = _state.value
        // Checked against the cached state; an unlisted uid returns null without a cloud call.
        val person = value.people.firstOrNull { it.uid == who } ?: return null
        if (person.role == Role.OWNER) return "The owner cannot be removed."
        // An admin may only remove plain members.
        if (value.me != Role.OWNER && (value.me != Role.ADMIN || person.role != Role.MEMBER))
            return "Only the owner can remove an admin."
        return try {
            work.withLock {
                val res = CloudApi.post("/homes/$id/remove", JSONObject().put("uid", who))
                // withLock is inline, so this return leaves remove itself: the lock is released
                // and kick() is skipped.
                if (!res.ok) return "Could not remove ${person.name}: ${res.error}"
                refreshHome()
            }
            kick()
            null
        } catch (e: Exception) {
            "Could not remove ${person.name}: ${e.message}"
        }
    }

    suspend fun setRole(who: String, role: Role): String? {
        val s = homeId ?: return "Not signed in"
        if (_state.value.me != Role.OWNER) return "Only the owner can change roles."
        // The owner role moves only through handOver.
        if (role == Role.OWNER) return "Use Hand over the home for that."
        return try {
            work.withLock {
                val r = CloudApi.post("/homes/$s/role", JSONObject().put("uid", who).put("role", role.id))
                // This return leaves setRole from inside withLock, releasing the lock and skipping
                // kick().
                if (!r.ok) return "Could not change it: ${r.error}"
                refreshHome()
            }
            // Runs outside the lock and only after the role change succeeded.
            kick()
            null
        } catch (e: Exception) {
            "Could not change it: ${e.message}"
        }
    }

    /** Give the whole home to another member, who must already be an admin. */
    suspend fun handOver(to: String): String? {
        val h = homeId ?: return "Not signed in"
        if (uid == null) return "Not signed in"
        // Checks read one snapshot so the role and member list agree.
        val snap = _state.value
        if (snap.me != Role.OWNER) return "Only the owner can hand the home over."
        val promoted = snap.people.firstOrNull { it.uid == to }
        // A uid missing from people also fails here, since a null role is never ADMIN.
        if (promoted?.role != Role.ADMIN) return "Make them an admin first."

        // Only devices held directly: not shared in, not account-linked and not pending.
        val devices = HomeStore.data.value.devices.filter {
            it.share == null && it.acc.isEmpty() && !it.waiting
        }
        // If two devices share an id, associate keeps the last one's key.
        val keys = devices.associate { it.id to it.key }
        // A member with no key entries gets an empty revoke object.
        val mine = allKeys[to].orEmpty()

        return try {
            work.withLock {
                val revoke = JSONObject()
                for ((dev, packed) in mine) {
                    // Revoke the first part of each key entry the new owner already holds.
                    parseEntry(packed)?.first?.takeIf { it.isNotEmpty() }?.let {
                        revoke.put(dev, JSONArray(listOf(it)))
                    }
                }
                val body = JSONObject()
                    .put("to", to)
                    .put("keys", JSONObject(keys))
                    .put("revoke", revoke)
                val res = CloudApi.post("/homes/$h/handover", body)
                // On failure ownerUid, xfer and the state stay as they were.
                if (!res.ok) return "Could not hand the home over: ${res.error}"

                // Ownership has moved; this account is now an admin.
                ownerUid = to
                xfer = true
                _state.update { it.copy(me = Role.ADMIN, handover = true) }
                refreshHome()
            }
            null
        } catch (e: Exception) {
            "Could not hand the home over: ${e.message}"
        }
    }

    suspend fun shareDevice(d: SavedDevice, untilMs: Long, myName: String): Pair<String?, String?> {
        val h = homeId ?: return null to "Sign in first: sharing needs your account."
        if (uid == null) return null to "Sign in first"
        if (!_state.value.canManage) return null to "Only the owner or an admin can share a device."
        // the device has to be reachable and on firmware that can share
        val live = DeviceHub.liveOf(d.id)
        if (!live.online) return null to "${d.name} is offline: it has to be reachable to let someone in."
        if (live.accessAll <= 0) return null to "Update ${d.name}'s firmware first: this one cannot share."
        // a fresh access id and key for this share, handed to the device first
        val (accId, aK) = Ie1.newAccess()
        // The device takes seconds while the cloud row keeps milliseconds, e.g. 90_000 ms becomes
        // 90. A value of 0 or less means no end.
        val until = if (untilMs > 0) untilMs / 1000 else 0L
        val armIr = DeviceHub.sendWrapped(d.id, "_acc") { _, _ ->
            JSONObject().put("id", accId).put("key", hex(aK)).put("until", until).toString()
        }
        // The finally below is not reached on this path, so the key is wiped here.
        if (armIr != null) { aK.fill(0); return null to "${d.name}: $armIr" }
        val code = newCode()
        return try {
            val call = CloudApi.post("/shares", JSONObject()
                .put("code", code).put("h", h).put("byName", myName)
                .put("dev", JSONObject().put("id", d.id).put("name", d.name)
                    .put("model", d.model).put("kind", d.kind))
                .put("until", untilMs).put("acc", accId).put("key", hex(aK)))
            if (!call.ok) error(call.error.toString())
            code to null
        } catch (e: Exception) {
            // the share was not stored: take the access back off the device
            DeviceHub.sendWith(d.id, "_acc") { _ ->
                JSONObject().put("id", accId).put("remove", true).toString()
            }
            null to "Could not share it: ${e.message}"
        } finally {
            aK.fill(0)
        }
    }

    suspend fun sharesOf(deviceId: String): List<Share> {
        val h = homeId ?: return emptyList()
        return runCatching {
            val accs = HashSet<String>()
            val r = CloudApi.get("/homes/$h/shares?dev=$deviceId")
            if (!r.ok) error(r.error.toString())
            val raw = r.body.optJSONArray("shares") ?: JSONArray()
            val out = mutableListOf<Share>()
            for (o in List(raw.length()) { raw.getJSONObject(it) }) {
                val until = o.optLong("until")
                val code = o.getString("code")
                // expired: delete the row and leave it out
                if (until in 1..System.currentTimeMillis()) {
                    runCatching { CloudApi.delete("/shares/$code") }; continue
                }
                o.optString("acc").ifEmpty { null }?.let { accs.add(it) }
                // A JSON null or empty "to" both become null.
                val toUid = if (o.isNull("to")) null else o.optString("to").ifEmpty { null }
                out += Share(code, deviceId, o.optJSONObject("dev")?.optString("name") ?: "",
                    until, toUid, o.optString("toName"), o.optString("byName"))
            }
            // Replaces this device's set with the access ids of unexpired rows only. On any
            // failure the map stays as it was.
            _shareAccs.update { it + (deviceId to accs) }
            out
        }.getOrDefault(emptyList())
    }

    // Owner side: stop a share. Best-effort removal of the recipient's access on the device,
    // then delete the share record. Returns an error message, or null.
    suspend fun stopSharing(s: Share): String? {
        // Look up the recipient's access id; any failure leaves it null.
        val recipientAcc: String? = kotlin.runCatching {
            val r = CloudApi.get("/shares/${s.code}").takeIf { it.ok }
            // An empty "acc" counts as no access id, so no device call is made.
            r?.body?.optString("acc")?.takeIf { it.isNotEmpty() }
        }.getOrNull()
        // Ask the owned device to drop that access; a non-null reply is followed by a cloud revoke.
        if (recipientAcc != null && HomeStore.device(s.deviceId) != null) {
            DeviceHub.sendWith(s.deviceId, "_acc") { "$it $recipientAcc" }?.let { _ ->
                homeId?.let {
                    // The revoke is skipped when homeId is unset, and its failure is ignored.
                    kotlin.runCatching { revoke(it, mapOf(s.deviceId to listOf(recipientAcc))) }
                }
            }
        }
        // Always remove the record and report a failure to the owner.
        return try {
            val r = CloudApi.delete("/shares/${s.code}")
            if (!r.ok) "Could not stop sharing: ${r.error}" else null
        } catch (e: Exception) {
            "Could not stop sharing: ${e.message}"
        }
    }

    suspend fun claimShare(code: String, myName: String): String? {
        val who = uid ?: Cloud.signedInUid()
            ?: return "Sign in first: a shared device comes to your account."
        // Any failure is logged and reported as a link that no longer works.
        return try {
            val r = CloudApi.post("/shares/$code/claim", JSONObject().put("toName", myName))
            if (!r.ok) throw IllegalStateException(r.error.toString())
            // A failed refresh also ends in the "not valid" message.
            loadMyShares(who)
            null
        } catch (e: Exception) {
            Log.w("ie-share", "claim", e)
            "This link is not valid any more (already taken, stopped, or ended). Ask for a new one."
        }
    }

    /** Re-reads the devices shared with me, on a claimed or unshared notice. */
    suspend fun refresh() = loadSharesQuietly()

    /** Accepts the device share [code]; the name defaults to my cloud name. */
    suspend fun accept(code: String, myName: String?): Result<Unit> =
        claimShare(code, myName ?: Cloud.myName())?.let { Result.failure(Exception(it)) } ?: Result.success(Unit)

    suspend fun loadMyShares(who: String? = null) {
        if (who == null && uid == null && Cloud.signedInUid() == null) return
        val r = CloudApi.get("/shares")
        // On a failed fetch the current shared list stays as it is.
        if (!r.ok) return
        val arr = r.body.optJSONArray("shares") ?: JSONArray()
        val now = System.currentTimeMillis()
        val rows = (0 until arr.length()).map { arr.getJSONObject(it) }
        val fresh = rows.mapNotNull { s ->
            // GC: delete anything expired, then drop it from the displayed list.
            val exp = s.optLong("until")
            // A row without "code" throws here, so nothing gets replaced.
            val code = s.getString("code")
            // A missing or zero "until" means no expiry, so only a positive time already past
            // counts: until=0 is kept, until=now-1 is deleted.
            if (exp in 1..now) {
                runCatching { CloudApi.delete("/shares/${code}") }
                return@mapNotNull null
            }
            val dev = s.optJSONObject("dev") ?: return@mapNotNull null
            val id = dev.optString("id")
            if (id.isEmpty()) return@mapNotNull null
            val existing = HomeStore.device(id)
            val from = s.optString("byName")
            SavedDevice(
                id = id, name = dev.optString("name").ifEmpty { "Device" }, roomId = null,
                model = dev.optString("model"), kind = dev.optString("kind"),
                key = s.optString("key"),
                host = existing?.host, fw = existing?.fw ?: "",
                addedAt = existing?.addedAt ?: now,
                labels = if (from.isNotEmpty()) (existing?.labels ?: emptyMap()) + ("_by" to from) else existing?.labels ?: emptyMap(),
                acc = s.optString("acc"), share = code, until = exp,
            )
        }
        HomeStore.setShared(fresh)
    }

    // Recipient drops a share they were given ("do not want it any more"): delete the entitlement
    // and remove the local card. Returns an error string, or null.
    suspend fun leaveShare(d: SavedDevice): String? {
        val code = d.share ?: return null
        return try {
            val r = CloudApi.delete("/shares/$code")
            if (!r.ok) return "Could not remove it: ${r.error}"
            // setShared takes the whole shared list, so this keeps every other shared device and
            // drops only the one with this code.
            HomeStore.setShared(HomeStore.data.value.devices.filter { x -> x.share != null && x.share != code })
            null
        } catch (e: Exception) {
            "Could not remove it: ${e.message}"
        }
    }

    /**
     * Negative bytes print as two unsigned digits, so -1 becomes "ff" and the output is always
     * twice the byte count.
     */
    internal fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    /**
     * An odd-length input drops its last character, and any non-hex pair throws
     * NumberFormatException; "0aff" gives bytes 10 and -1.
     */
    private fun unhex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    data class Share(val code: String, val deviceId: String, val deviceName: String, val until: Long, val to: String?, val toName: String, val byName: String)

    enum class Role(val id: String, val words: String, val kind: Int) {
        OWNER("owner", "Owner", 3), ADMIN("admin", "Admin", 2), MEMBER("member", "Member", 1);
        companion object { fun of(id: String) = entries.find { it.id == id } }
    }

    data class Person(val uid: String, val name: String, val role: Role)

    data class Invite(val code: String, val role: Role, val exp: Long)

    data class InviteInfo(val code: String, val h: String, val home: String, val role: Role, val byName: String)

    data class State(
        val shared: Boolean = false,
        val me: Role = Role.OWNER,
        val people: List<Person> = emptyList(),
        val invites: List<Invite> = emptyList(),
        val handover: Boolean = false,
        val waiting: Int = 0
    ) { val canManage get() = me == Role.OWNER || me == Role.ADMIN }
}
