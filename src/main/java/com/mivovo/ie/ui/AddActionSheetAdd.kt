/*
 * Adapts a key, value and label callback into a SceneAction for the held device, then passes it to
 * onAdd.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.SceneAction

internal class AddActionSheetAdd(
    private val onAdd: (SceneAction) -> Unit,
    private val d: SavedDevice,
) : (String, String, String) -> Unit {
    override fun invoke(key: String, value: String, label: String) {
        // The device comes from the constructor, so every action built here targets d.id.
        onAdd(SceneAction(d.id, key, value, label))
    }
}
