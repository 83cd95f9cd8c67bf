package com.mivovo.ie.core

/** One IF-THEN automation:
 * IF the TRIGGER happens (optionally while the from/to condition holds),
 * THEN run the actions.
 *  trigger: a daily TIME (atMinute), one device's ON/OFF state
 *           (trigDev + trigOn), or a HOME event (homeEvent + homeUser).
 *  condition (optional): a from/to range; null = always run. */
data class Automation(
    val id: String,
    val name: String,
    val on: Boolean = true,            // automation enabled/disabled
    // TRIGGER -- exactly one of: time (atMinute), device state (trigDev), or a HOME event
    val trigDev: String? = null,       // a device whose state triggers ("dev" trigger)
    val trigOn: Boolean = true,        //   ...on (true) or off (false)
    val atMinute: Int? = null,         // a time of day in minutes ("time" trigger)
    val days: Int = 0x7F,              // days-of-week bitmask, all days by default
    // CONDITION (null = always run)
    val from: Int? = null,
    val to: Int? = null,
    // ACTIONS
    val then: List<AutoAct> = emptyList(),
    // "home" trigger: the event and the member it applies to
    val homeEvent: String? = null,
    val homeUser: String? = null,
)
