package com.mivovo.ie.core

import com.mivovo.ie.net.Ble
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.net.Ie1

/**
 * Which devices a display shows: putting devices on displays,
 * taking them off again and ordering them.
 */
object Displays {

    /** One device as a display lists it, with its access and status. */
    data class Shown(
        val id: String,
        val access: String,
        val name: String,
        val model: String,
        val kind: String,
        val status: String,
    )

    enum class Link(val words: String) {
        OK("Linked"), WAIT("Checking…"), DENIED("No access"), OFFLINE("Not reachable"),
    }

    /**
     * Any unknown status shows as still checking.
     */
    fun link(status: String) = when (status) {
        "ok" -> Link.OK
        "denied" -> Link.DENIED
        "offline" -> Link.OFFLINE
        else -> Link.WAIT
    }

    /** The devices a display lists, from its live state. */
    fun shown(l: Live): List<Shown> {
        val arr = l.extra?.optJSONArray("devs") ?: return emptyList()
        return (0 until arr.length()).map {
            val o = arr.optJSONObject(it)
            Shown(
                o.optString("id"), o.optString("acc"), o.optString("name"),
                o.optString("model"), o.optString("kind"), o.optString("st"),
            )
        }
    }

    /** How many a display admits, from its own answer. */
    fun capacity(l: Live) = l.extra?.optInt("max", 8) ?: 8

    fun isDisplay(d: SavedDevice) =
        Kind.of(d.kind) == Kind.DISPLAY || d.model.startsWith("KDC")

    /** The display that shows the given access, if any. */
    fun holderOf(access: String): Pair<SavedDevice, Shown>? =
        HomeStore.data.value.devices.asSequence().filter(::isDisplay).firstNotNullOfOrNull { d ->
            shown(DeviceHub.liveOf(d.id)).firstOrNull { it.access == access }?.let { d to it }
        }

    /**
     * A device's accesses that belong to displays: those of kind 0
     * that were not handed out by sharing.
     */
    fun displayAccesses(deviceId: String, l: Live): List<String> {
        val all = l.access ?: emptyList()
        val accx = l.accx
        if (accx != null) {
            val kind = accx.associate { it.id to it.kind }
            val chosen = Sharing.shareAccs.value[deviceId].orEmpty()
            // An access of unknown kind counts as kind 0; accesses chosen for sharing are left
            // out.
            return all.filter { a -> kind[a] ?: 0 == 0 && a !in chosen }
        }
        // Without accx, every access counts as a display access.
        return all
    }

    /** How many displays a device is on, by what the displays themselves say. */
    fun displaysOn(deviceId: String): Int =
        HomeStore.data.value.devices.count { d ->
            isDisplay(d) && shown(DeviceHub.liveOf(d.id)).any { it.id == deviceId }
        }

    /** Whether a device can take another display and why not. */
    fun blocker(target: SavedDevice, tl: Live, renew: Boolean = false): String? = when {
        isDisplay(target) -> "A display cannot show another display"
        !tl.online -> "Offline"
        tl.accessMax == 0 -> "Update its firmware first"
        // A negative accessMax skips this count.
        !renew && tl.accessMax > 0 && displaysOn(target.id) >= tl.accessMax -> "Already on ${tl.accessMax} displays"
        !renew && tl.access != null && (tl.accessAll > 0 || tl.accessMax > 0)
            && tl.access.size >= (if (tl.accessAll > 0) tl.accessAll else tl.accessMax) -> "No room for another access on it"
        else -> null
    }

    /**
     * Puts a device on a display: grants an access on the device first,
     * then hands it to the display. If the display refuses, a newly
     * granted access is taken back. Returns an error text or null.
     */
    suspend fun assign(displayId: String, targetId: String): String? {
        val target = HomeStore.device(targetId) ?: return "Unknown device"
        val display = HomeStore.device(displayId) ?: return "Unknown display"
        // The device is rechecked and refreshed first, so the checks below use its current state.
        DeviceHub.recheck(targetId)
        DeviceHub.refresh(targetId)
        val tl = DeviceHub.liveOf(targetId)
        val dl = DeviceHub.liveOf(displayId)
        val existing = shown(dl).firstOrNull { it.id == targetId }
        // Renewing means the display already lists the device and the device still holds that
        // access; no new slot is taken, so the count limits are skipped.
        val renew = existing?.access?.let { a -> tl.access?.contains(a) == true } ?: false
        blocker(target, tl, renew)?.let { return "${target.name}: $it" }
        // An existing entry takes no new slot, so only new devices count against the capacity.
        if (existing == null && shown(dl).size >= capacity(dl)) {
            return "${display.name} already shows ${capacity(dl)} devices"
        }

        /** The route a display needs to reach the device. */
        val host = listOf(tl.host, target.host).firstOrNull { it != null && !CloudLink.isCloud(it) && !Ble.isBle(it) }
        // The port is dropped, so "dev:8080" becomes "dev".
        val hostDev = host?.substringBefore(':')

        val (fresh, secret) = Ie1.newAccess()
        // An entry the display already holds keeps its access, so the display and the device stay
        // matched; the fresh one is used only for a new entry.
        val access = existing?.access ?: fresh
        DeviceHub.sendWrapped(targetId, "_acc") { n, k -> "add:$access:" + Ie1.wrap(k, n, secret) }
            ?.let { return "${target.name}: $it" }

        // '|' separates the fields of the message, so it cannot appear in the name; the name is
        // cut to 32 characters.
        val name = target.name.replace('|', '/').take(32)
        val added = DeviceHub.sendWrapped(displayId, "dev") { n, k ->
            "${target.id}|$access|${Ie1.wrap(k, n, secret)}|${target.model}|${target.kind}|${tl.udp}|${hostDev.orEmpty()}|$name"
        }
        // The secret is wiped once both sends are done, whatever they returned, so it does not
        // stay in memory.
        secret.fill(0)
        if (added == null) {
            DeviceHub.refresh(displayId)
            DeviceHub.refresh(targetId)
            return null
        }
        // Only a newly granted access is taken back when the display refuses; a reused one is
        // still listed by the display and stays.
        if (existing == null) DeviceHub.sendWith(targetId, "_acc") { "del:$access" }
        return "${display.name}: $added"
    }

    /**
     * Takes a device off a display: drops its access on the device,
     * then the entry on the display. If only the device did not
     * answer, that is named.
     */
    suspend fun remove(displayId: String, s: Shown): String? {
        val dropped = if (HomeStore.device(s.id) == null) null
        else DeviceHub.sendWith(s.id, "_acc") { "del:${s.access}" }
        val gone = DeviceHub.sendWith(displayId, "dev_del") { s.id }
        DeviceHub.refresh(displayId)
        if (HomeStore.device(s.id) != null) DeviceHub.refresh(s.id)
        // A display error wins; a silent device is only reported once the display has dropped the
        // entry.
        gone?.let { return it }
        return dropped?.let { "Taken off the display, but ${s.name} did not answer: remove the display from its settings later ($it)" }
    }

    /** Drops one access from a device. */
    suspend fun revoke(targetId: String, access: String): String? =
        DeviceHub.sendWith(targetId, "_acc") { "del:$access" }.also { DeviceHub.refresh(targetId) }

    /** Sets the order of a display's list. */
    suspend fun reorder(displayId: String, ids: List<String>): String? {
        val err = DeviceHub.sendWith(displayId, "dev_order") { ids.joinToString(",") }
        DeviceHub.refresh(displayId)
        return err
    }
}
