package com.mivovo.ie.core

/**
 * The per-accessory capability contract.
 *
 * A closed set of capability types, each a portable descriptor model.
 * Types only, with no Android or crypto imports.
 */
sealed interface Capability {
    /** Key identifying the capability (e.g. "power", "brightness", "temp"). */
    val key: String
    /** Human label for the UI (e.g. "Power", "Brightness", "Temperature"). */
    val label: String

    /** Binary on/off. [icon] is an optional icon name for the UI. */
    data class Toggle(
        override val key: String,
        override val label: String,
        val on: Boolean,
        val icon: String? = null,
    ) : Capability

    /** A bounded numeric level. */
    data class Level(
        override val key: String,
        override val label: String,
        val value: Int,
        val min: Int = 0,
        val max: Int = 100,
        val unit: String = "",
        val icon: String? = null,
    ) : Capability

    /** An RGB colour. */
    data class Colour(
        override val key: String,
        override val label: String,
        val rgb: Int,
    ) : Capability

    /** One of a fixed option set; [selected] picks an entry of [options]. */
    data class Choice(
        override val key: String,
        override val label: String,
        val options: List<String>,
        val selected: Int,
    ) : Capability

    /** A read-only measurement (temperature, humidity, RSSI, …). */
    data class Reading(
        override val key: String,
        override val label: String,
        val value: String,
    ) : Capability

    /** A command with no state. */
    data class Action(
        override val key: String,
        override val label: String,
    ) : Capability
}
