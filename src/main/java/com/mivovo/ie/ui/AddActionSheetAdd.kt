package com.mivovo.ie.ui

import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.SceneAction

internal class AddActionSheetAdd(
    private val onAdd: (SceneAction) -> Unit,
    private val d: SavedDevice,
) : (String, String, String) -> Unit {
    /**
     * Turns a pick of (key, value, label) into a SceneAction on this device, in that same order.
     */
    override fun invoke(p1: String, p2: String, p3: String) {
        val act = p1
        val value = p2
        val what = p3
        onAdd(SceneAction(d.id, act, value, what))
    }
}
