package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Displays
import com.mivovo.ie.core.SavedDevice
import kotlinx.coroutines.CoroutineScope

/** The on-click handler for a card's "Take off" button: clears [removing], then
 *  runs the take-off with [shown]'s name in the busy message. */
internal fun takeOffAction(shown: Displays.Shown, removing: MutableState<Displays.Shown?>, device: SavedDevice,
                           scope: CoroutineScope, busy: MutableState<String?>,
                           msg: MutableState<Pair<String, Tone>?>): () -> Unit = {
    removing.value = null
    runDisplayTask(scope, busy, msg, "Taking ${shown.name} off…") {
        // The task's result is null on success or user-facing error text. Removing was cleared
        // before this task started.
        removeShown(device, shown)
    }
}
