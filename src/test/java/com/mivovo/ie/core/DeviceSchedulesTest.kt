/*
 * Checks that DeviceSchedules.save refuses 17 rules outright, and reports no room when 16
 * full-sized rules are saved for the device id none.
 */
package com.mivovo.ie.core

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class DeviceSchedulesTest {
    /**
     * Every field sits at its edge: 127 sets all seven day bits, 1439 is minute 23:59, and key and
     * value have 15 characters each.
     */
    private val rule = Rule(once = false, on = true, key = "k".repeat(15), value = "v".repeat(15), days = 127, minute = 1439)

    @Test fun saveRefusesMoreThanTheDeviceKeepsBeforeSending() = runBlocking {
        assertEquals("A device keeps at most 16 schedules and timers.", DeviceSchedules.save("none", List(17) { rule }))
        assertEquals("This device has no room for one more schedule. Remove one first.",
            DeviceSchedules.save("none", List(16) { rule }))
    }
}
