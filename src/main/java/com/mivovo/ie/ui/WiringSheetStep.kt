/*
 * Adds step to the stored length, clamps the result to 1..600, then sends the clamped value under
 * prefix + "n".
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class WiringSheetStep(
    private val step: Int,
    private val send: (String, String) -> Unit,
    private val prefix: String,
    private val lenState: MutableIntState,
) : () -> Unit {
    /**
     * For example, 598 with step 5 gives 603, which clamps to 600, and 1 with step −1 stays at 1.
     */
    override fun invoke() { lenState.intValue = (lenState.intValue + step).coerceIn(1, 600)
        send(prefix + "n", lenState.intValue.toString()) }
}
