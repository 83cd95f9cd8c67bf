package com.mivovo.ie.core

import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

object Cloud {
    private val moved: StateFlow<Boolean>

    /** Reads the Block Store copy back and describes what it holds, or why it can't be read. */
    suspend fun blockStoreSelfTest(): String {
        // The early returns below sit inside an inline lambda, so they leave the whole function
        // and are never prefixed with "Failed". Any exception thrown in here, including one from
        // parsing, is caught instead.
        val result = runCatching {
            val meta = blockStoreMeta() ?: return "No Block Store copy yet (change something and wait 10 s)"
            val copy = blockStoreHome(meta)
                ?: return "Meta found (rev ${meta.optLong("r")}) but no complete home copy"
            // A malformed home string fails here, either in JSONObject or in HomeStore.parse, and
            // is reported through getOrElse.
            val data = HomeStore.parse(JSONObject(copy.home))
            "OK: rev ${meta.optLong("r")}, slot ${meta.optString("s")}, ${meta.optInt("n")} chunk(s) -> \"" +
                "${data.homeName}\", ${data.devices.size} devices, ${data.rooms.size} rooms, " +
                "${data.scenes.size} scenes, base ${if (copy.base != null) "kept" else "none"}"
        }
        // An exception with no message yields "Failed: null".
        return result.getOrElse { "Failed: ${it.message}" }
    }

    /** A home copy read from Block Store, with its optional base. */
    private class BsCopy(val home: String, val base: String?)

    /** Persisted cloud config. */
    private class Cfg(
        var install: String = CloudCrypto.newId(8),
        var uid: String? = null,
        var email: String? = null,
        var owner: String? = null,
        var homeId: String? = null,
        var key: String? = null,
        var rev: Long = 0L,
        var base: String? = null,
        var hash: String? = null,
        var coreHash: String? = null,
        var bsHash: String? = null,
        var lastSync: Long = 0L,
        var lastPull: Long = 0L,
        var phones: String = "{}",
        var welcomed: Boolean = false,
        var keyUp: Boolean = false,
        var restorePending: Boolean = false,
        var deleting: Boolean = false,
        var split: Boolean = false,
        var member: String? = null,
        var verifying: String? = null,
        var cloud: String = "",
        var moved: Boolean = false,
    )

    /** How this phone lost access to a home. */
    private enum class Gone { LEFT, REMOVED, DELETED }

    /** One of the homes this account belongs to. */
    data class HomeEntry(val id: String, val label: String, val owner: Boolean, val role: String)

    private class MissingPassword : Exception("password needed")
    /**
     * The message reads as a phrase, so Offline("syncing") becomes "no internet while syncing".
     */
    private class Offline(what: String) : Exception("no internet while $what")

    /** A revision of a home that this phone sent, with its canonical form. */
    private class Sent(val homeId: String, val rev: Long, val canon: String)
}
