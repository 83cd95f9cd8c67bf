package com.mivovo.ie.core

import android.util.Log
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1
import java.security.SecureRandom
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Home sharing: who may use a home's devices, and the per-device access keys each person holds.
 *
 * Work that touches the devices or the cloud copies of the keys runs under one lock, in order.
 */
object Sharing {

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val work = Mutex()

    @Volatile private var uid: String? = null
    @Volatile private var homeId: String? = null
    @Volatile private var ownerUid: String? = null
    @Volatile private var docSeen = false
    @Volatile private var allKeys: Map<String, Map<String, String>> = emptyMap()
    @Volatile private var revokeList: Map<String, List<String>> = emptyMap()
    private val random = SecureRandom()
    private val strays = HashMap<String, Long>()
    // a key handover is pending: the owner re-keys its devices, then reports handover-done
    @Volatile private var xfer = false
    @Volatile private var keysLoaded = false    // reconcile is gated on the cloud read once per pass
    private var recheck: Job? = null      // re-run while stray devices remain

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
                        // The cloud copy is written first, then the local note, then the secret in
                        // use.
                        keysMerge(home, myUid, mapOf(device.id to fresh, "_rk:" + device.id to "1"))
                        noteKeys(myUid, mapOf(device.id to fresh, "_rk:" + device.id to "1"))
                        HomeStore.applySecrets(mapOf(device.id to ("" to fresh)))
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
                    runCatching { revoke(home, done = queued) }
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
}
