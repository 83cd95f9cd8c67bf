/*
 * Maps a device's kind id to a category with a display label, falling back to OTHER when no id
 * matches.
 */
package com.mivovo.ie.core

/** Device category, matched by its `kind` id. */
enum class Kind(val id: String, val label: String) {
    STAIR("stair", "Stair controller"),
    DIMMER("dimmer", "Dimmer"),
    RELAY("relay", "Switches"),
    DISPLAY("display", "Display"),
    OTHER("", "Device");

    companion object {
        /**
         * Entries with an empty id are skipped, so a null, empty or unknown id such as "fan" gives
         * OTHER, while "relay" gives RELAY.
         */
        fun of(id: String?): Kind = Kind.entries.firstOrNull { it.id.isNotEmpty() && it.id == id } ?: OTHER
    }
}
