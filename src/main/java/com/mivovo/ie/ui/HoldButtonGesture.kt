package com.mivovo.ie.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Press-and-hold repeat control: a quick tap fires once on release; holding
 * past the long-press timeout fires repeatedly until the pointer is lifted.
 * `held` suppresses the trailing release-click after the repeat loop took over.
 */
internal suspend fun AwaitPointerEventScope.holdGesture(
    scope: CoroutineScope,
    down: MutableState<Boolean>,
    fire: State<() -> Unit>,
) {
    awaitFirstDown()
    down.value = true
    // Set by the repeat coroutine; once true, the release must not fire again.
    var held = false
    // Repeat loop, cancelled when the pointer goes up or the gesture is cancelled.
    val repeatJob = scope.launch {
        delay(viewConfiguration.longPressTimeoutMillis)
        held = true
        while (true) {
            // Re-read per fire so the latest callback is used.
            fire.value()
            // About six fires per second while held.
            delay(160L)
        }
    }
    val up = waitForUpOrCancellation()
    repeatJob.cancel()
    down.value = false
    // A cancelled gesture (up is null) never fires; a short tap fires exactly once here.
    if (up != null && !held) fire.value()
}
