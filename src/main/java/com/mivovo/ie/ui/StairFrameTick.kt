package com.mivovo.ie.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

/** Per-frame callback. Passes the frame delta in seconds (0.016 on the first
 *  frame, otherwise clamped to 0..0.1) to [latest]; when it reports a change,
 *  writes the frame time to [tick] and resets [still], otherwise counts the
 *  frame in [still]. [last] holds the previous frame's timestamp. */
internal fun stairFrameTick(
    last: Ref.LongRef,
    tick: MutableLongState,
    still: Ref.IntRef,
    latest: State<(Float) -> Boolean>,
): (Long) -> Any = { frameNanos ->
    val dt = if (last.element == 0L) 0.016f
    else ((frameNanos - last.element) / 1e9f).coerceIn(0f, 0.1f)
    last.element = frameNanos
    if (latest.value(dt)) { tick.longValue = frameNanos; still.element = 0 }
    else still.element++
}
