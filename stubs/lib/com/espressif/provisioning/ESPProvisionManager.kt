// Stand-in for Espressif's provisioning library (com.espressif.provisioning), which no registry serves.
// Written from the app's callers in pair/, with only the members they use. Its radio is a plain
// stand-in device, StandInDevice, whose values a run sets; it answers on a background thread, as
// Bluetooth callbacks do, and posts the connection events on EventBus.
package com.espressif.provisioning

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import com.espressif.provisioning.listeners.BleScanListener
import java.util.UUID
import java.util.concurrent.Executors

class ESPProvisionManager private constructor() {

    fun searchBleEspDevices(prefix: String, listener: BleScanListener) = StandInDevice.later {
        val d = StandInDevice
        if (d.name.startsWith(prefix)) {
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address)
            listener.onPeripheralFound(device, ScanResult(device, ScanRecord.parseFromBytes(d.advert()), d.rssi, System.nanoTime()))
        }
        listener.scanCompleted()
    }

    fun stopBleScan() = Unit

    fun createESPDevice(transport: ESPConstants.TransportType, security: ESPConstants.SecurityType) = ESPDevice()

    companion object {
        private val instance = ESPProvisionManager()
        @JvmStatic fun getInstance(ctx: Context) = instance
    }
}

/**
 * The one device the stand-in radio knows. A run sets these before pairing: its advertised name,
 * the PoP it accepts, its ie-info answer, the networks it sees, the Wi-Fi password it accepts (null:
 * any), and the LAN host:port of the LAN stand-in device it becomes once provisioned. [onJoined]
 * is called with that host:port when the hand-over succeeds; [joinedSsid] tells which network.
 * With [reportsJoin] false the Bluetooth link drops once it has joined, before it reports success.
 */
object StandInDevice {
    @Volatile var name = "ie-plug-a1b2"
    @Volatile var address = "24:0A:C4:00:A1:B2"
    @Volatile var rssi = -50
    @Volatile var flags = 0
    @Volatile var serviceUuid = "021a9004-0382-4aea-bff4-6b3f1c5adfb4"
    @Volatile var pop = "00000000"
    @Volatile var info = "{}"
    @Volatile var networks: List<WiFiAccessPoint> = emptyList()
    @Volatile var password: String? = null
    @Volatile var lanHost: String? = null
    @Volatile var onJoined: ((String?) -> Unit)? = null
    @Volatile var joinedSsid: String? = null
    @Volatile var reportsJoin = true

    private val radio = Executors.newSingleThreadExecutor { Thread(it, "esp-stand-in").apply { isDaemon = true } }

    internal fun later(block: () -> Unit) { radio.execute(block) }

    /** The advert: its name, its service UUID and the manufacturer data "ie" + flags under id 741. */
    internal fun advert(): ByteArray {
        val n = name.toByteArray()
        val u = UUID.fromString(serviceUuid)
        val ub = java.nio.ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array().reversedArray()
        return byteArrayOf(2, 0x01, 0x06, (n.size + 1).toByte(), 0x09) + n + byteArrayOf(17, 0x07) + ub +
            byteArrayOf(6, 0xFF.toByte(), 0xE5.toByte(), 0x02, 'i'.code.toByte(), 'e'.code.toByte(), flags.toByte())
    }
}
