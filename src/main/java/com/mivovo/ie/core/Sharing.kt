package com.mivovo.ie.core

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
import org.json.JSONArray
import org.json.JSONObject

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

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** Shared accounts per device. */
    private val _shareAccs = MutableStateFlow<Map<String, Set<String>>>(emptyMap())
    val shareAccs: StateFlow<Map<String, Set<String>>> = _shareAccs

    /** Device -> parsed key entry, read from my key doc. */
    @Volatile private var secrets = emptyMap<String, Pair<String, String>>()
    /** Per-uid key docs. */
    @Volatile private var allKeys = emptyMap<String, Map<String, String>>()
    @Volatile private var revokeList = emptyMap<String, List<String>>()
    @Volatile private var keysLoaded = false
    // Set once a home doc has arrived.
    @Volatile private var docSeen = false
    fun secrets() = secrets

    @Volatile private var homeId: String? = null
    @Volatile private var ownerUid: String? = null   // owner of the current home
    @Volatile internal var uid: String? = null

    @Volatile private var roles = emptyMap<String, Role>() // member roles from the home doc
    @Volatile private var xfer = false

    private var loop: Job? = null
    private var recheck: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One worker at a time.
    private val work = Mutex()
    private val random = SecureRandom()

    private val strays = HashMap<String, Long>()
    private val reported = HashMap<String, Long>()

    // ---- keys plane http (/keys/{uid}) -------------------------------------


    private suspend fun keysMerge(h: String, who: String, set: Map<String, String>, remove: List<String> = emptyList()) {
        val r = CloudApi.post("/homes/$h/keys/$who/merge", JSONObject()
            .put("set", JSONObject(set)).put("remove", JSONArray(remove)))
        if (!r.ok) error("keys: ${r.error}")
    }

    // ---- revocation plane http (/revoke) -----------------------------------


    private suspend fun revoke(h: String, add: Map<String, List<String>> = emptyMap(),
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
            scope.launch { syncPeopleKeys() }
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
        loop = scope.launch { listenLoop() }
    }

    /** Handles a keys notice for [who]. */
    fun onKeysNotice(who: String) { scope.launch { keysNotice(who) } }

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

}
