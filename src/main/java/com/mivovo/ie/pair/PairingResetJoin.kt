package com.mivovo.ie.pair

/**
 * Saves the device as joined once it has been proven to be up on the
 * network.
 */
internal class PairingResetJoin(private val info: Pairing.Info) {
    suspend fun run() {
        // If proven returns false, the device is not saved.
        if (Pairing.proven(info, 90_000L, 4_000L)) {
            Pairing.saveJoined(info)
        }
    }
}
