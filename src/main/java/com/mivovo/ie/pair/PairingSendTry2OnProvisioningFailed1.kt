/*
 * A failure during Joining counts as a lost connection; otherwise pairing fails.
 */
package com.mivovo.ie.pair

internal val onProvisioningFailed: () -> Unit = {
    if (Pairing._step.value == Pairing.Step.Joining) Pairing.lostWhileJoining() else Pairing.fail("Pairing failed. Try again.")
}
