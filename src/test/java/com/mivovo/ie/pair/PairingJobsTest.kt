package com.mivovo.ie.pair

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.espressif.provisioning.StandInDevice
import com.espressif.provisioning.WiFiAccessPoint
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.mivovo.ie.JvmNetwork
import com.mivovo.ie.MainActivity
import com.mivovo.ie.Steps
import com.mivovo.ie.core.DeviceHub
import com.mivovo.ie.core.HomeStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Pairing (J27-J29) through the Espressif stand-in's radio and the device stand-in it becomes on the LAN. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JvmNetwork::class])
class PairingJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val s = Steps(rule)
    private var radioDevice: Process? = null
    private val scan = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    @After fun stop() {
        s.stop(); radioDevice?.run { destroy(); waitFor() }; GmsBarcodeScanning.text = null; StandInDevice.reportsJoin = true; StandInDevice.onJoined = null
    }

    /**
     * Signs in and opens Add device, with the stand-in radio holding one plug, [id], in pairing mode: code
     * 12345678, it sees "Neighbour" and "HomeNet" (password wifi-pass), and once on the Wi-Fi it is a LAN
     * device stand-in at 127.0.0.20:8080, started here and kept off the LAN until it has joined.
     */
    private fun plugNearby(id: String) {
        s.signIn("pair")
        val app = rule.activity.application
        shadowOf(app).grantPermissions(*scan)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        val info = """{"id":"$id","model":"IE-PLUG","kind":"relay","name":"","fw":"2.1.0","key":"${"ab".repeat(32)}"}"""
        val dir = File(Steps.stubs, "prov-$id").apply { mkdirs() }
        val joined = File(dir, "joined").apply { delete() }
        File(dir, "info.json").writeText(info)
        radioDevice = ProcessBuilder("python3", "stubs/servers/device.py", "--ip", "127.0.0.20", "--port", "8080",
            "--prov", File(dir, "info.json").path, "--broker", "127.0.0.4:443", "--wait-file", joined.path)
            .redirectErrorStream(true).redirectOutput(File(dir, "device.log")).start()
        StandInDevice.apply {
            name = id; address = "24:0A:C4:00:${id.takeLast(4).uppercase().chunked(2).joinToString(":")}"
            flags = 0; pop = "12345678"; this.info = info; password = "wifi-pass"; lanHost = "127.0.0.20:8080"
            networks = listOf(WiFiAccessPoint("Neighbour", -80, 3), WiFiAccessPoint("HomeNet", -40, 3))
            onJoined = { joined.writeText(it ?: "") }
        }
        rule.onNodeWithContentDescription("Add device").performClick()
        s.await("Looking for new devices nearby")
        s.await(id.split("-")[1], 15_000)
    }

    private fun sendWifi(password: String) {
        s.tap("HomeNet")
        s.field("Password").performTextReplacement(password)
        s.tap("Connect")
    }

    /** J27: Bluetooth scan, the typed code, device info, Wi-Fi hand-over, name and room; the device then answers on the LAN. */
    @Test fun pairsANewDevice() {
        val id = "ie-porch-c0de"
        plugNearby(id)
        s.tap("porch")
        s.await("8-digit code")
        s.field("Code").performTextInput("1234-5678")
        s.tap("Add device")
        // The network's name is typed over the one the field suggests.
        s.await("HomeNet")
        s.field("Or type your network name").performTextClearance()
        rule.waitForIdle()
        s.field("Or type your network name").performTextInput("HomeNet")
        s.field("Password").performTextReplacement("wifi-pass")
        s.tap("Connect")
        s.await("IE-PLUG is on your Wi-Fi")
        s.field("Name it").performTextReplacement("Porch plug")
        s.tap("Kitchen")
        s.tap("Done")
        s.until("the device on the LAN") { DeviceHub.live.value[id]?.online == true }
        val saved = HomeStore.device(id)!!
        assertEquals("Porch plug" to "Kitchen", saved.name to HomeStore.data.value.rooms.first { it.id == saved.roomId }.name)
        assertEquals("HomeNet" to "127.0.0.20:8080", StandInDevice.joinedSsid to DeviceHub.live.value[id]?.host)
        s.await("Porch plug")
    }

    /** J27: a wrong Wi-Fi password is offered again; when the link drops after the hand-over, the join watch finds the device on the LAN. */
    @Test fun wrongPasswordThenTheJoinWatchFindsItOnTheLan() {
        val id = "ie-gate-7e57"
        plugNearby(id)
        StandInDevice.reportsJoin = false
        GmsBarcodeScanning.text = "WIFI:T:WPA;S:ie-gate-7e57;P:12345678;;"
        s.tap("Scan the QR on the sticker")
        sendWifi("wrong-pass")
        s.await("Wrong Wi-Fi password. Check it and send again.")
        assertNull(HomeStore.device(id))
        s.tap("Try again")
        sendWifi("wifi-pass")
        s.await("IE-PLUG is on your Wi-Fi", 60_000)
        assertEquals("IE-PLUG", HomeStore.device(id)?.model)
    }

    /** J28: the QR sticker gives the pairing code; a QR that is not a sticker is refused in words. */
    @Test fun scansTheStickerForTheCode() {
        plugNearby("ie-lamp-9a11")
        GmsBarcodeScanning.text = "https://example.com/not-a-sticker"
        s.tap("Scan the QR on the sticker")
        s.await("That QR is not an ie pairing sticker")
        GmsBarcodeScanning.text = """{"name":"ie-lamp-9a11","pop":"1234-5678"}"""
        s.tap("Scan the QR on the sticker")
        s.await("HomeNet")
    }

    /** J29: with devices in the home and no Bluetooth permission, Home asks for it; once granted the card goes. */
    @Test fun bluetoothPrompt() {
        s.signIn("ask")
        s.lanDevice("127.0.0.43").save("Desk lamp")
        s.await("Allow Nearby devices, so ie can control your devices over Bluetooth")
        s.tap("Allow")
        assertEquals(scan.toList(), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(rule.activity.application).grantPermissions(*scan)
        s.gone("Allow Nearby devices")
    }
}
