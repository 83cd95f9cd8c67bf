package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Capability

// Copies the level capability's current value into the shown state.
internal suspend fun syncGenericLevel(capability: Capability, shown: MutableIntState) {
    // The capability must be a Level; any other kind throws ClassCastException.
    shown.intValue = (capability as Capability.Level).value
}
