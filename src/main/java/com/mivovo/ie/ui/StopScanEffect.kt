/*
 * Supplies a DisposableEffect body that sets nothing up on entry and leaves its only work,
 * Pairing.stopScan, to the returned result's dispose.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.pair.Pairing

/** Stop any in-progress scan when the screen leaves composition. */
internal object StopScanEffect : (androidx.compose.runtime.DisposableEffectScope) -> androidx.compose.runtime.DisposableEffectResult {
    /**
     * The scope argument goes unused, so the stop call sits in dispose rather than onDispose.
     */
    override fun invoke(scope: androidx.compose.runtime.DisposableEffectScope):
        androidx.compose.runtime.DisposableEffectResult = object : androidx.compose.runtime.DisposableEffectResult {
        override fun dispose() { Pairing.stopScan() }
    }
}
