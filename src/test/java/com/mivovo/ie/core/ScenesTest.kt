/*
 * Checks that the all-off scene picks only the devices it may switch off and reports each failure.
 * HomeStore and DeviceHub are shared singletons, so their state is captured when the test object
 * is built and restored after each test.
 */
package com.mivovo.ie.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScenesTest {
    /**
     * Captured before any test body runs, so restore() can put back what earlier tests or the app
     * left there.
     */
    private val homeBefore = HomeStore.data.value
    private val liveBefore = DeviceHub._live.value
    @After fun restore() { HomeStore.replaceAll(homeBefore); DeviceHub._live.value = liveBefore }

    private fun dev(id: String, kind: String = "relay", share: String? = null) =
        SavedDevice(id, id.uppercase(), null, "m", kind, "", null, "1.0", 0L, share = share)
    private fun on(power: Boolean?) = Live(online = true,
        caps = listOfNotNull(power?.let { Capability.Toggle("power", "Power", it) }, Capability.Level("c1", "Level", 5)))

    @Test fun allOffSkipsSharedDisplaysAndSwitchesAlreadyOff() {
        // Only a and b should be sent an off command. c is already off, d has no power toggle, e
        // carries a share and f is a display.
        HomeStore.replaceAll(HomeStore.Data(devices = listOf(dev("a"), dev("b"), dev("c"), dev("d"),
            dev("e", share = "s1"), dev("f", kind = "display"))))
        // a: never heard (state unknown); b on; c already off; d without a power switch.
        DeviceHub._live.value = mapOf("b" to on(true), "c" to on(false), "d" to on(null), "e" to on(true), "f" to on(true))
        // allOff runs in the background. The loop polls every 50 ms until the run is Finished or
        // 30 s pass. If it times out, the cast on the next line throws.
        Scenes.allOff()
        val end = System.currentTimeMillis() + 30_000
        while (Scenes.runs.value[Scenes.ALL_OFF] !is Scenes.Run.Finished && System.currentTimeMillis() < end) Thread.sleep(50)
        val r = Scenes.runs.value[Scenes.ALL_OFF] as Scenes.Run.Finished
        // Neither has a host: the hub's no-answer reads "not on the Wi-Fi".
        assertEquals(listOf(0, 2), listOf(r.ok, r.total))
        assertEquals(listOf("A: not on the Wi-Fi", "B: not on the Wi-Fi"), r.failed.sorted())
    }
}
