package com.mivovo.ie.ui

import androidx.compose.runtime.MutableLongState
import kotlin.jvm.internal.Ref

private class ClockUpdate(
    private val shown: Ref.LongRef,
    private val t: MutableLongState,
    private val start: Long,
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        // Skips frames under 32 units apart: with 100 already shown, 120 is dropped and 132 is
        // kept.
        if (p1 - shown.element >= 32L) { shown.element = p1; t.longValue = p1 - start }
    }
}
