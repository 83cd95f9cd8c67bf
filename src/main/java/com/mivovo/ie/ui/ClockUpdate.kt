/*
 * A frame callback that writes the elapsed time since start into Compose state, at most once every
 * 32 time units.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableLongState
import kotlin.jvm.internal.Ref

private class ClockUpdate(
    private val shown: Ref.LongRef,
    private val t: MutableLongState,
    private val start: Long,
) : (Long) -> Unit {
    override fun invoke(frameTime: Long) {
        // For example, with shown at 100, a frame at 120 is skipped, and a frame at 132 sets t to
        // 132 − start.
        if (frameTime - shown.element >= 32L) { shown.element = frameTime; t.longValue = frameTime - start }
    }
}
