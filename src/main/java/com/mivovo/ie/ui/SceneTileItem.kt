package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.mivovo.ie.core.Scene
import com.mivovo.ie.core.Scenes

/*
 *  One scene on the wheel, in its own colours and showing its run state.
 */
internal class SceneTileItem(private val scene: Scene, private val runs: State<Map<String, Scenes.Run>>, private val onEdit: (String?, Int?) -> Unit) : @Composable (Modifier) -> Unit  {


	@Composable override fun invoke(modifier: Modifier) {

		// The subtitle counts actions, for example "3 actions". The edit action passes the scene
		// id and no position.
		SceneTile(modifier, Ico.scene(scene.icon), scene.name,
			if (scene.actions.isEmpty()) "Nothing yet: tap edit" else plural(scene.actions.size, "action"),
			sceneColours(scene.tint), runs.value[scene.id],
			{ onEdit(scene.id, null) }) {
			// A tap runs a scene. An empty one has nothing to run, so a tap opens the editor instead.
			if (scene.actions.isEmpty()) onEdit(scene.id, null) else Scenes.run(scene)
		}

	}
}
