package com.mivovo.ie.pair

import kotlinx.coroutines.delay

/**
 * How long the app waits for the link to come up before it calls the attempt
 * dead and reports the failed connect.
 */
internal class PairingOpenTimeout(private val seq: Int) {
    suspend fun run() {
        delay(20_000L)
        // Fires only if this attempt is still the current one and still connecting.
        if (seq == Pairing.linkSeq && Pairing._step.value == Pairing.Step.Connecting) {
            Pairing.connectFailed()
        }
    }
}
