// Stand-in for the value types of Espressif's provisioning library (com.espressif.provisioning),
// which no registry serves. Written from the app's callers in pair/, with only the members they use.
package com.espressif.provisioning

object ESPConstants {
    enum class TransportType { TRANSPORT_BLE }
    enum class SecurityType { SECURITY_1 }
    enum class ProvisionFailureReason { AUTH_FAILED, NETWORK_NOT_FOUND, DEVICE_DISCONNECTED, UNKNOWN }
}

/** Posted on EventBus: 1 connected, 2 connection failed, 3 disconnected. */
class DeviceConnectionEvent(val eventType: Short)

/** One network the device sees; security 0 is an open network. */
class WiFiAccessPoint(var wifiName: String? = null, var rssi: Int = 0, var security: Int = 0)
