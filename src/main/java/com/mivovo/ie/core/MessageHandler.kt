package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

/**
 * Routes a received message: a frame is merged, an acknowledgement completes the command
 * waiting on it, and anything else is read as a beacon.
 */
internal object MessageHandler : (String, String) -> Unit {
    override fun invoke(msg: String, ip: String) {
        // Prefixes are tested first, so frames and acks are never read as beacons.
        when {
            msg.startsWith("IE1V|") -> Ie1.parseFrame(msg)?.let { DeviceHub.framed(it) }
            msg.startsWith("IE1A|") -> {
                // A malformed ack is ignored.
                val (seq, code) = Ie1.parseAck(msg) ?: return
                // remove lets only the first ack per seq complete; a null code completes as "".
                DeviceHub.acks.remove(seq)?.complete(code ?: "")
            }
            else -> Ie1.parseBeacon(msg, ip)?.let { DeviceHub.heard(it) }
        }
    }
}
