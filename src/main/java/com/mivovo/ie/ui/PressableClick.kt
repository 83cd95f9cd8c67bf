package com.mivovo.ie.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

// Plays an optional haptic tick, then runs the click.
internal class PressableClick(
    private val haptic: Boolean,
    private val h: HapticFeedback,
    private val onClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Only the tick depends on haptic; onClick runs either way, always after the tick.
        if (haptic) h.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onClick()
    }
}
