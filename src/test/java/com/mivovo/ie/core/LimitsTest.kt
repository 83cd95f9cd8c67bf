/*
 * Checks the caps Limits puts on a home: devices, devices per room, rooms and scenes. Each check
 * returns null when allowed and a message when refused, and items already present are let through.
 */
package com.mivovo.ie.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class LimitsTest {
    private fun dev(id: String, room: String? = null) = SavedDevice(id, id, room, "m", "relay", "", null, "1.0", 0L)
    private val rooms = List(4) { Room("r$it", "Room $it") }

    @Test fun deviceCapLetsUpdatesThroughIncludingSixCharacterSuffix() {
        // 200 devices fill the home; known ids still pass, including abc123 as the suffix of
        // dev-abc123.
        val full = HomeStore.Data(rooms = rooms, devices = List(199) { dev("d$it") } + dev("dev-abc123"))
        assertNull(Limits.newDevice(full, "abc123"))
        assertNull(Limits.newDevice(full, "d7"))
        assertNotNull(Limits.newDevice(full, "zzz999"))
        assertNotNull(Limits.newDevice(full, null))
        assertNull(Limits.newDevice(full.copy(devices = full.devices.drop(1)), "new"))
    }

    @Test fun roomCapExcludesTheDeviceItselfAndNewDevicesFallBack() {
        // r0 holds 50 devices, x among them.
        val h = HomeStore.Data(rooms = rooms, devices = List(49) { dev("d$it", "r0") } + dev("x", "r0"))
        assertNull(Limits.intoRoom(h, "x", "r0"))
        assertEquals("A room can hold up to 50 devices: this one is full.", Limits.intoRoom(h, "y", "r0"))
        assertNull(Limits.intoRoom(h, "y", null))
        // r0 is full, so the next room with space is chosen, unless the device moving is x, which
        // is already in r0.
        assertEquals("r1", Limits.roomWithSpace(h, "r0"))
        assertEquals("r0", Limits.roomWithSpace(h, "r0", "x"))
        assertNull(Limits.roomWithSpace(h.copy(rooms = rooms.take(1)), "r0"))
        // Four rooms may grow; twenty may not.
        assertNull(Limits.newRoom(h))
        assertNotNull(Limits.newRoom(h.copy(rooms = List(20) { Room("q$it", "") })))
    }

    @Test fun sceneCapAllowsReplacingAnExistingScene() {
        // With 100 scenes, replacing s42 passes and a new scene does not.
        val h = HomeStore.Data(rooms = rooms, scenes = List(100) { Scene("s$it", "", "", 0, emptyList()) })
        assertNull(Limits.newScene(h, "s42"))
        assertNotNull(Limits.newScene(h, "s100"))
        assertNotNull(Limits.newScene(h, null))
        assertNull(Limits.newScene(h.copy(scenes = h.scenes.drop(1)), null))
    }
}
