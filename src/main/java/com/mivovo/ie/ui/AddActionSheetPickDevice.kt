package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.SavedDevice

/**
 * Records a device choice by storing only the device's id, not the device object, in the pick
 * state.
 */
internal class AddActionSheetPickDevice(
    private val dev: SavedDevice,
    private val pick: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pick.value = dev.id
    }
}
