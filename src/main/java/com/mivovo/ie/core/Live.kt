package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1
import org.json.JSONObject

/** Everything the app knows about one board. */
data class Live(
    val online: Boolean = false,
    val checked: Boolean = false,    // a connection attempt has completed
    val host: String? = null,
    val caps: List<Capability> = emptyList(),
    val fw: String? = null,
    val rssi: Int? = null,
    val licensed: Boolean = true,
    val error: String? = null,
    val extra: JSONObject? = null,   // further values reported by the device
    // the latest live telemetry frame from the device
    val frame: JSONObject? = null,
    val frameAt: Long = 0,
    val frames: Int = 0,
    // the device's UDP port
    val udp: Int = 49222,
    // the device's access list
    val access: List<String>? = null,
    val accessMax: Int = -1,
    val accessAll: Int = -1,
    val me: Int = 3,
    // detailed access entries, when the device reports them
    val accx: List<Ie1.AccInfo>? = null,
    val capsAt: Long = 0,
    ) {
        /**
         * Only a board never yet checked this session counts as remembered; once an attempt
         * completes offline, its stored capabilities no longer make it showable.
         */
        val remembered get() = !online && !checked && caps.isNotEmpty()
        val showable get() = online || remembered
        /**
         * A null host matches neither prefix, so it counts as a local connection.
         */
        val viaBluetooth get() = host?.startsWith("ble:") == true
        val viaCloud get() = host?.startsWith("cloud:") == true
        /**
         * Online wins over checked, so a board that reconnects shows its transport rather than
         * Offline.
         */
        val word get() = when {
            online -> when { viaBluetooth -> "Bluetooth"; viaCloud -> "Cloud"; else -> "Online" }
            checked -> "Offline"
            else -> "Connecting"
        }

        /** The live telemetry frame, if it is fresh enough to believe (3s local, 60s cloud). */
        fun freshFrame(now: Long = System.currentTimeMillis()): JSONObject? =
            frame?.takeIf { now - frameAt < if (viaCloud) 60_000L else 3_000L }

        /** A value from the fresh live frame, falling back to [extra]. */
        fun num(key: String, def: Int = 0): Int =
            freshFrame()?.takeIf { it.has(key) }?.optInt(key, def) ?: extra?.optInt(key, def) ?: def
    }
