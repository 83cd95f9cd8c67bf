/*
 * Removes the action at index i. The index is fixed at construction, so it must still be in range
 * when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivovo.ie.core.SceneAction

internal class SceneEditorRemoveAction(
    private val actions: SnapshotStateList<SceneAction>,
    private val i: Int,
) : () -> Unit {
    override fun invoke() {
        // removeAt shifts later actions down one place. A callback built before that shift now
        // points at a different action.
        actions.removeAt(i)
    }
}
