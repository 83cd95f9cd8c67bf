package com.mivovo.ie.core

import kotlinx.coroutines.flow.StateFlow

object Sharing {

    @Volatile private var uid: String? = null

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

    val state: StateFlow<State> = _state

}
