package com.mivovo.ie.pair

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult

import com.espressif.provisioning.listeners.BleScanListener

import kotlinx.coroutines.flow.update

class PairingScan2 : BleScanListener {
        override fun scanStartFailed() {}
        override fun onPeripheralFound(device: BluetoothDevice, scanResult: ScanResult) {
            // A scan result without a scan record, a device name or a service UUID is dropped.
            val record = scanResult.scanRecord ?: return
            val name = record.deviceName ?: return
            val uuid = record.serviceUuids?.firstOrNull() ?: return
            // Only the first advertised service UUID is compared, ignoring case.
            if (!uuid.toString().equals("021a9004-0382-4aea-bff4-6b3f1c5adfb4", true)) return
            val nearby = Pairing.Nearby(
                name, device, uuid.toString(), scanResult.rssi, System.currentTimeMillis(),
                Pairing.flagsOf(record.getManufacturerSpecificData(0x02E5))
            )
            // Replace this device's entry; another device of the same name seen within 20 s marks all of them
            Pairing._nearby.update { old ->
                val others = old.filter { it.device.address != device.address }
                // Fresh means seen less than 20,000 ms before this result; entries 12 s apart both
                // are marked as a clash.
                val hasFresh = others.any { it.name == name && nearby.seen - it.seen < 20_000L }
                (others.map { if (it.name == name && hasFresh) it.copy(clash = true) else it } +
                    nearby.copy(clash = hasFresh)).sortedByDescending { it.seen }
            }
        }
        override fun scanCompleted() {}
        override fun onFailure(e: Exception?) {}
    }
