package com.mivovo.ie.pair

import com.mivovo.ie.pair.Pairing.Info
import com.mivovo.ie.pair.Pairing.Step
import com.mivovo.ie.pair.Pairing._step
import com.mivovo.ie.pair.Pairing.fail
import com.mivovo.ie.pair.Pairing.info
import com.mivovo.ie.pair.Pairing.joined
import com.mivovo.ie.pair.Pairing.proven

/**
 * The body of [watchJoin]: once [proven] confirms the device within [waitMs], the
 * join is settled if the pairing is still joining, or, for a quiet watch, if it still
 * belongs to the same run and has neither joined nor gone idle. A watch that is not
 * quiet and ends unconfirmed while still joining reports that the device did not
 * report back.
 */
internal suspend fun watchJoinBody(my: Info, waitMs: Long, quiet: Boolean) {
    // A quiet watch gives proven 4000 ms to settle; any other watch gives it 2000 ms.
    val settle = if (quiet) 4000L else 2000L
    if (proven(my, waitMs, settle)) {
        // A quiet watch may only settle the run that started it.
        val live =
            _step.value == Step.Joining ||
                (quiet && info === my && _step.value !is Step.Joined && _step.value != Step.Idle)
        // Once the step has moved on, or a quiet watch's run has been replaced, a confirmation is
        // ignored.
        if (live) joined()
        return
    }
    // Only a watch that is not quiet reports failure, and never after the step has left Joining.
    if (!quiet && _step.value == Step.Joining) {
        fail(
            "The device did not report back. If it joined your Wi-Fi, this phone cannot see it there: put the phone on the same Wi-Fi (not a guest network) and tap Look again. " +
                "If it did not, tap Start again and add it again (not found? switch it off and on 3 times, quickly).",
            offNetwork = true
        )
    }
}
