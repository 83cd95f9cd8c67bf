/*
 * Checks how Displays reads a display's live data (listed devices, capacity, link state and
 * accesses) and the blocker rules for putting a device on a display. The tests write into the
 * global HomeStore and DeviceHub._live, so the values taken when the test object is built are
 * written back after each test.
 */
package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DisplaysTest {
    private val homeBefore = HomeStore.data.value
    private val liveBefore = DeviceHub._live.value
    @After fun restore() { HomeStore.replaceAll(homeBefore); DeviceHub._live.value = liveBefore }

    private fun dev(id: String, kind: String, model: String = "m") = SavedDevice(id, id, null, model, kind, "", null, "1.0", 0L)
    /**
     * A Live whose extra has a max of 3 and lists each id with its access under devs, every entry
     * named N with status ok.
     */
    private fun devs(vararg acc: Pair<String, String>) = Live(online = true, extra = JSONObject().put("max", 3).put("devs",
        JSONArray(acc.map { (id, a) -> JSONObject().put("id", id).put("acc", a).put("name", "N").put("st", "ok") })))

    @Test fun listedDevicesCapacityAndDisplayAccesses() {
        val l = devs("t" to "x1")
        assertEquals(listOf(Displays.Shown("t", "x1", "N", "", "", "ok")), Displays.shown(l))
        assertEquals(3, Displays.capacity(l))
        // With no max in extra, capacity falls back to 8, and an empty status maps to WAIT.
        assertEquals(8, Displays.capacity(Live()))
        assertEquals(emptyList<Displays.Shown>(), Displays.shown(Live()))
        assertEquals(listOf(Displays.Link.OK, Displays.Link.DENIED, Displays.Link.OFFLINE, Displays.Link.WAIT),
            listOf("ok", "denied", "offline", "").map(Displays::link))
        // Kind relay with model KDC-7 counts as a display; the same kind with model m does not.
        assertTrue(Displays.isDisplay(dev("k", "relay", "KDC-7")))
        assertFalse(Displays.isDisplay(dev("k", "relay")))
        val acc = listOf("a1", "a2", "a3")
        val accx = listOf(Ie1.AccInfo("a1", 0, 0), Ie1.AccInfo("a2", 1, 0))
        // a2, whose AccInfo has 1 as its second value, is left out; a3, which has no AccInfo,
        // stays.
        assertEquals(listOf("a1", "a3"), Displays.displayAccesses("dx", Live(access = acc, accx = accx)))
        assertEquals(acc, Displays.displayAccesses("dx", Live(access = acc)))
    }

    @Test fun blockerCountsDisplaysAndAccessRoom() {
        val t = dev("t", "relay")
        HomeStore.replaceAll(HomeStore.Data(devices = listOf(t, dev("d1", "display"), dev("d2", "relay", "KDC-2"))))
        // t is on d1 under x1 and on d2 under x2, so two displays hold it and x2 belongs to d2.
        DeviceHub._live.value = mapOf("d1" to devs("t" to "x1"), "d2" to devs("o" to "y", "t" to "x2"))
        assertEquals(2, Displays.displaysOn("t"))
        assertEquals("d2", Displays.holderOf("x2")?.first?.id)
        assertEquals("A display cannot show another display", Displays.blocker(dev("d1", "display"), Live(online = true)))
        assertEquals("Offline", Displays.blocker(t, Live()))
        assertEquals("Update its firmware first", Displays.blocker(t, Live(online = true, accessMax = 0)))
        // An accessMax of 2 with t already on 2 displays blocks it, unless renew is set.
        assertEquals("Already on 2 displays", Displays.blocker(t, Live(online = true, accessMax = 2)))
        assertNull(Displays.blocker(t, Live(online = true, accessMax = 2), renew = true))
        // With a max of 3, an accessAll of 2 plus two current accesses leaves no room; with
        // accessAll 0 the same two accesses pass.
        assertEquals("No room for another access on it",
            Displays.blocker(t, Live(online = true, accessMax = 3, accessAll = 2, access = listOf("a", "b"))))
        assertNull(Displays.blocker(t, Live(online = true, accessMax = 3, accessAll = 0, access = listOf("a", "b"))))
        // A negative accessMax with no total sets no limit on accesses.
        assertNull(Displays.blocker(t, Live(online = true, accessMax = -1, accessAll = 0, access = listOf("a"))))
    }
}
