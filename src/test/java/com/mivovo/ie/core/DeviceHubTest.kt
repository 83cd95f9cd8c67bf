package com.mivovo.ie.core

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.mivovo.ie.MainActivity
import com.mivovo.ie.net.CloudLink
import com.mivovo.ie.JvmNetwork
import com.mivovo.ie.LanDevice
import com.mivovo.ie.Steps
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

/** J35 on the LAN: the hub MainActivity starts hears a device's beacons, and once it is saved reads it over HTTP. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class DeviceHubTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun noFrameworkCredentials() = ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)

    @Test fun strangerHeardThenSavedDeviceReadOverTheLan() = LanDevice("127.0.0.85", "dimmer", "Shed").use { dev ->
        HomeStore.data.value.devices.forEach { HomeStore.removeDevice(it.id) }
        rule.waitUntil(30_000) { dev.id in DeviceHub.strangers.value }
        assertEquals("127.0.0.85:8080", DeviceHub.strangers.value[dev.id]!!.first.host)
        dev.save("Shed light")
        rule.waitUntil(30_000) { DeviceHub.liveOf(dev.id).let { it.online && it.caps.isNotEmpty() && it.accessMax > 0 } }
        val l = DeviceHub.liveOf(dev.id)
        assertEquals(listOf("toggle", "level"), l.caps.map { it.key })
        assertEquals("127.0.0.85:8080", l.host)
        assertEquals(false, dev.id in DeviceHub.strangers.value)
        HomeStore.removeDevice(dev.id)
    }

    /**
     * J35 over the cloud link: a saved device of a signed-in home gets its link (the cloud signs its
     * certificate, the app installs it), joins the broker and binds to the home; the app's live link
     * then allows it and subscribes to its topics at the broker.
     */
    @Test fun savedDeviceJoinsTheCloudLink() = LanDevice("127.0.0.92", "relay", "Porch").use { dev ->
        val s = Steps(rule)
        s.signIn("hub")
        try {
            dev.save("Porch light")
            s.until("the device is bound to the home", 60_000) { dev.id in CloudLink.allowed }
            assertTrue(dev.log().contains("cloud link up"))
            val broker = File(Steps.stubs, "cloud.log")
            s.until("the app listens for it at the broker") {
                broker.readLines().any { it.contains("app-") && it.contains("subscribed") && it.contains("'${dev.id}/out'") }
            }
            assertTrue(LiveLink.connected.value)
        } finally { s.clearHome(); s.signedOut() }
    }
}
