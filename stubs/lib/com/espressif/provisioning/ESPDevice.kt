// Stand-in for Espressif's provisioning library (com.espressif.provisioning), which no registry serves.
// Written from the app's callers in pair/, with only the members they use. It talks to StandInDevice.
package com.espressif.provisioning

import android.bluetooth.BluetoothDevice
import com.espressif.provisioning.listeners.ProvisionListener
import com.espressif.provisioning.listeners.ResponseListener
import com.espressif.provisioning.listeners.WiFiScanListener
import org.greenrobot.eventbus.EventBus

class ESPDevice internal constructor() {
    private var pop: String? = null
    private val d = StandInDevice

    fun setProofOfPossession(pop: String) { this.pop = pop }

    /**
     * No Bluetooth link is opened: only the one address and service UUID of StandInDevice connect,
     * and the event is posted from a background thread.
     */
    fun connectBLEDevice(device: BluetoothDevice, primaryServiceUuid: String) = d.later {
        val found = device.address == d.address && primaryServiceUuid.equals(d.serviceUuid, true)
        EventBus.getDefault().post(DeviceConnectionEvent((if (found) 1 else 2).toShort()))
    }

    fun disconnectDevice() = d.later { EventBus.getDefault().post(DeviceConnectionEvent(3.toShort())) }

    fun sendDataToCustomEndPoint(path: String, data: ByteArray, listener: ResponseListener) = d.later {
        when {
            // The PoP is compared on every call; no security session is set up.
            pop != d.pop -> listener.onFailure(RuntimeException("Security session failed"))
            path == "ie-info" -> listener.onSuccess(d.info.toByteArray())
            else -> listener.onFailure(RuntimeException("No endpoint $path"))
        }
    }

    fun scanNetworks(listener: WiFiScanListener) = d.later {
        if (pop != d.pop) listener.onWiFiScanFailed(RuntimeException("Security session failed"))
        else listener.onWifiListReceived(ArrayList(d.networks))
    }

    fun provision(ssid: String, passphrase: String, listener: ProvisionListener) = d.later {
        if (pop != d.pop) { listener.createSessionFailed(RuntimeException("Security session failed")); return@later }
        listener.wifiConfigSent()
        listener.wifiConfigApplied()
        when {
            d.networks.none { it.wifiName == ssid } ->
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.NETWORK_NOT_FOUND)
            d.password != null && d.password != passphrase ->
                listener.provisioningFailedFromDevice(ESPConstants.ProvisionFailureReason.AUTH_FAILED)
            !d.reportsJoin -> {    // it restarts onto the Wi-Fi and the Bluetooth link drops before it reports
                d.joinedSsid = ssid
                d.onJoined?.invoke(d.lanHost)
                listener.onProvisioningFailed(RuntimeException("Device disconnected"))
            }
            else -> {
                d.joinedSsid = ssid
                listener.deviceProvisioningSuccess()
                d.onJoined?.invoke(d.lanHost)
            }
        }
    }
}
