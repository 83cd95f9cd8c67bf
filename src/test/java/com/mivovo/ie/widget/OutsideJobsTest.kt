/*
 * Drives the home-screen widget and the Quick Settings tile under Robolectric against two LAN
 * devices, checking both what the views show and the power value each device ends with. twoDevices
 * opens both devices, starts HomeStore, empties its device list and saves the pair as "Gate" and
 * "Lounge" before running the test body. clear empties the list again after each test. The
 * outcomes arrive later, so until polls each expected state while letting posted main-thread work
 * run.
 */
package com.mivovo.ie.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.service.quicksettings.Tile
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.mivovo.ie.R
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.JvmNetwork
import com.mivovo.ie.LanDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The widget and the tile, as Android calls them, on two device stand-ins of this test. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class OutsideJobsTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * Checks ok every 100 ms and idles the main looper each round so queued work runs between
     * checks; after 20 seconds it fails with "<what> did not happen".
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "$what did not happen" }
            ShadowLooper.idleMainLooper(); Thread.sleep(100)
        }
    }

    /**
     * The nested use blocks close b and then a when the body ends, even if it throws. HomeStore
     * must be initialised before its list is read and emptied.
     */
    private fun <T> twoDevices(block: (LanDevice, LanDevice) -> T) = LanDevice("127.0.0.81", "relay", "a").use { a ->
        LanDevice("127.0.0.82", "dimmer", "b").use { b ->
            HomeStore.init(ctx)
            // Removes any leftover devices so the widget lists just these two, in the order they
            // are saved.
            HomeStore.data.value.devices.forEach { HomeStore.removeDevice(it.id) }
            a.save("Gate"); b.save("Lounge")
            block(a, b)
        }
    }

    /**
     * Runs the same removal after every test so its saved devices do not leak into the next one.
     */
    @After fun clear() = HomeStore.data.value.devices.forEach { HomeStore.removeDevice(it.id) }

    /** J36: the widget lists the devices; its buttons switch all, then one; the status line tells the outcome. */
    @Test fun widgetSwitchesDevicesAndShowsTheOutcome() = twoDevices { a, b ->
        val mgr = AppWidgetManager.getInstance(ctx)
        // getViewFor returns the widget's views as they are now, so view() and text() re-read them
        // on each call and the waits see each update.
        val id = shadowOf(mgr).createWidget(IeWidget::class.java, R.layout.ie_widget)
        fun view() = shadowOf(mgr).getViewFor(id)
        fun text(v: Int) = view().findViewById<TextView>(v)!!
        assertEquals(listOf("Gate", "Lounge"), listOf(text(R.id.w_name1).text, text(R.id.w_name2).text).map { it.toString() })
        // What the widget's buttons send (IeWidget.tap), delivered by the system to the manifest's receiver.
        fun tap(on: Boolean, dev: String?) = ctx.sendBroadcast(Intent(ctx, IeWidget::class.java)
            .setAction("com.mivovo.ie.WIDGET_POWER").putExtra("on", on).apply { dev?.let { putExtra("dev", it) } })
        // Sending no "dev" extra addresses every device, so both should end with power "1".
        tap(true, null)
        until("all on") { text(R.id.w_status).text.toString() == "Done: all on" }
        assertEquals(listOf("1", "1"), listOf(a, b).map { it.vals().getString("power") })
        // Naming b.id switches only Lounge, so a keeps "1" and b goes to "0".
        tap(false, b.id)
        until("Lounge off") { text(R.id.w_status).text.toString() == "Done: Lounge off" }
        assertEquals(listOf("1", "0"), listOf(a, b).map { it.vals().getString("power") })
        // With a closed, the all-off command cannot reach it, so the test only waits for the
        // status to leave "Switching" and then checks that it does not claim success.
        a.close()
        tap(false, null)
        until("the miss told") { !text(R.id.w_status).text.startsWith("Switching") }
        assertTrue(text(R.id.w_status).text.toString(), text(R.id.w_status).text != "Done: all off")
    }

    /** J37: the Quick Settings tile switches every device off and says so. */
    @Test fun tileSwitchesEverythingOff() = twoDevices { a, b ->
        val c = Robolectric.buildService(AllOffTile::class.java).create()
        val tile = c.get()
        tile.onStartListening()
        assertEquals("All off", tile.qsTile.label)
        // Switches both devices on through their own set path, so the tile's click has something
        // to turn off.
        listOf(a, b).forEach { it.get("/ie/set?=power&=1") }
        tile.onClick()
        until("all off") { tile.qsTile.subtitle == "All off" && tile.qsTile.state == Tile.STATE_INACTIVE }
        assertEquals(listOf("0", "0"), listOf(a, b).map { it.vals().getString("power") })
    }
}
