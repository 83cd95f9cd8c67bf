/*
 * Listens for horizontal drags; each drag event reads the callback in changeState afresh and
 * passes it the pointer's absolute x mapped to 0..1.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal suspend fun PointerInputScope.awaitBarDrags(d: Dp, changeState: State<(Float) -> Unit>) {
    detectHorizontalDragGestures(onHorizontalDrag = DragChangeHandler(
        scope = (this@awaitBarDrags), d = d, changeState = changeState))
}
