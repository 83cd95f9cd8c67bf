/*
 * Listens for taps; each tap maps its x to 0..1 and calls whichever callback changeState holds at
 * that moment.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal suspend fun PointerInputScope.awaitBarTaps(d: Dp, changeState: State<(Float) -> Unit>) {
    detectTapGestures(onTap = TapOffsetHandler(
        scope = (this@awaitBarTaps), d = d, changeState = changeState))
}
