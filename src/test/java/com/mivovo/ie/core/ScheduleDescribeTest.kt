/*
 * Checks how Schedule.describe turns a capability key and value into a phrase. The power toggle
 * reads as Switch on/off, other capabilities take the label map or their own name, and choices map
 * an index to an option.
 */
package com.mivovo.ie.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ScheduleDescribeTest {
    private val caps = listOf(
        Capability.Toggle("power", "Power", true),
        Capability.Level("lvl", "Brightness", 0, unit = "%"),
        Capability.Toggle("r1", "Night light", false),
        Capability.Choice("mode", "Mode", listOf("Slow", "Fast"), 0),
    )

    @Test fun describeUsesLabelsThenCapabilityKind() {
        val labels = mapOf("power" to "Heater", "lvl" to "Glow")
        // The label "Heater" is ignored for the power key.
        assertEquals("Switch on", Schedule.describe("power", "1", caps, labels))
        assertEquals("Switch off", Schedule.describe("power", "0", caps, labels))
        assertEquals("Glow 70%", Schedule.describe("lvl", "70", caps, labels))
        assertEquals("Night light off", Schedule.describe("r1", "0", caps, labels))
        assertEquals("Mode: Fast", Schedule.describe("mode", "1", caps, labels))
        // Index 7 is beyond the two options, so the raw value is shown.
        assertEquals("Mode: 7", Schedule.describe("mode", "7", caps, labels))
        // A key with no matching capability reads as the key and value.
        assertEquals("speed 3", Schedule.describe("speed", "3", caps, labels))
    }
}
