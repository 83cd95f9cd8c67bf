package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.mivovo.ie.core.Scenes

/*
 *  The fixed "All on" tile on the wheel; unlike a scene it has no edit action.
 */
internal class AllOnTile(private val runs: State<Map<String, Scenes.Run>>) : @Composable (Modifier) -> Unit  {


	@Composable override fun invoke(modifier: Modifier) {

		// The null edit action leaves this tile without an edit action. Its run state is keyed by
		// "_all_on", not by a scene id.
		SceneTile(modifier, Ico.power, "All on", "Back on, as they were",
			Ie.green to Color(0xFF2BB673), runs.value[Scenes.ALL_ON], null) { Scenes.allOn() }

	}
}
