package com.mivovo.ie.pair

import kotlinx.coroutines.delay

/**
 * The link is up but the device never answered the read. The connection is
 * torn down and the pairing fails.
 */
internal class PairingReadInfoTimeout(private val seq: Int) {
    suspend fun run() {
        delay(20_000L)
        // Acts only while this same attempt still waits on the read. An answer or a newer attempt
        // makes it a no-op.
        if (seq == Pairing.linkSeq && Pairing._step.value == Pairing.Step.Securing) {
            runCatching { Pairing.device?.disconnectDevice() }
            // Cleared so nothing later uses the dropped connection.
            Pairing.device = null
            Pairing.fail(
                "The device did not answer over Bluetooth. Switch it off and on, " +
                    "keep the phone close, and add it again.",
            )
        }
    }
}
