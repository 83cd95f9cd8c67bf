/*
 * A long-press handler that plays the LongPress haptic before running the wrapped action, so the
 * feedback comes first.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class PressableHaptic(
    private val h: HapticFeedback,
    private val l: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        h.performHapticFeedback(HapticFeedbackType.LongPress)
        l()
    }
}
