/*
 * Saves the scene by handing the original scene, the edited action list, the name, icon and tint
 * state holders, and the completion callback to sceneEditorSave.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.mivovo.ie.core.Scene
import com.mivovo.ie.core.SceneAction

internal class SceneEditorSaveAction(
    private val existing: Scene,
    private val actions: SnapshotStateList<SceneAction>,
    private val onDone: () -> Unit,
    private val name: MutableState<String>,
    private val icon: MutableState<String>,
    private val tint: MutableIntState,
) : () -> Unit {
    /**
     * The state holders are passed rather than their values, so sceneEditorSave sees whatever the
     * editor holds at the moment of saving.
     */
    override fun invoke() {
        sceneEditorSave(existing, actions, onDone, name, icon, tint)
    }
}
