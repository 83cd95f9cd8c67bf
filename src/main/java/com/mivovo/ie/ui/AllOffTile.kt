package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.mivovo.ie.core.Scenes

/*
 *  The fixed "All off" tile on the wheel; unlike a scene it has no edit action.
 */
internal class AllOffTile(private val runs: State<Map<String, Scenes.Run>>) : @Composable (Modifier) -> Unit  {


	@Composable override fun invoke(modifier: Modifier) {

		// The null edit action leaves this tile without an edit action. Its run state is keyed by
		// "_all_off", not by a scene id.
		SceneTile(modifier, Ico.power, "All off", "Everything with a switch",
			Ie.red to Color(0xFFFF9A5C), runs.value[Scenes.ALL_OFF], null) { Scenes.allOff() }

	}
}
