package com.mivovo.ie.core

/** A device the user has added. */
data class SavedDevice(
    val id: String,
    val name: String,              // user-facing name
    val roomId: String?,
    val model: String,
    val kind: String,
    val key: String,               // local key, 64 chars once present
    val host: String?,
    val fw: String,
    val addedAt: Long,
    val labels: Map<String, String> = emptyMap(),
    val acc: String = "",
    val share: String? = null,
    val until: Long = 0L   // end time, epoch ms; 0 = none
) {
    /** True while the key is not a full 64-char key. */
    val waiting: Boolean get() = key.length != 64
    /** True if an end time is set and has passed by [now]. */
    fun ended(now: Long = System.currentTimeMillis()): Boolean = until in 1..now
}
