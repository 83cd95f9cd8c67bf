package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Displays

/** Clears [removing]. */
internal fun clearRemovingAction(removing: MutableState<Displays.Shown?>): () -> Unit =
    { removing.value = null }
