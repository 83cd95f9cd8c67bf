package com.mivovo.ie.pair

import android.content.Context
import kotlinx.coroutines.delay

/**
 * The "connection failed" case: wait briefly, then redo the same pair, but
 * only if no other pair has started in the meantime.
 */
internal class PairingConnectFailedDelay(
    private val seq: Int,
    private val ctx: Context,
    private val args: Triple<Pairing.Nearby, String, String>,
) {
    /**
     * Runs 800 ms after the failure, so the same pair is tried again after a short pause.
     */
    suspend fun run() {
        delay(800)
        // A newer attempt changes linkSeq or moves the step on, and then this stale retry must not
        // reopen.
        if (seq != Pairing.linkSeq || Pairing._step.value != Pairing.Step.Connecting) return
        Pairing.open(ctx, args.first, args.second, args.third)
    }
}
