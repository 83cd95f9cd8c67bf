package com.mivovo.ie.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Scenes

/**
 * The horizontally-scrolling row of home-wide control pills: All off, All
 * on, and every user-made scene (plus a trailing “+” to start a new one).
 */
@Composable
internal fun HomeScreenActionRow(onNewScene: () -> Unit, runs: State<Map<String, Scenes.Run>>, home: State<HomeStore.Data>) {
    // The row scrolls sideways, so a long scene list extends past the screen edge.
    Row(Modifier.enter(1).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Home-wide pills use the fixed ids "_all_off" and "_all_on" (Scenes.ALL_OFF, ALL_ON) for
        // the run lookup.
        ActionPill(Ico.power, "All off", Ie.red, Color(0xFFFF9A5C), runs.value[Scenes.ALL_OFF], AllOffAction)
        ActionPill(Ico.power, "All on", Ie.green, Color(0xFF2BB673), runs.value[Scenes.ALL_ON], AllOnAction)
        for (s in home.value.scenes) {
            // A scene's run is looked up by its id, and a scene with no entry passes null.
            val (fg, bg) = sceneColours(s.tint); ActionPill(Ico.scene(s.icon), s.name, fg, bg, runs.value[s.id], RunSceneAction(s))
        }
        // This pill always passes null as its run, and reads "Make a scene" only while the home
        // has no scenes.
        ActionPill(Ico.plus, if (home.value.scenes.isEmpty()) "Make a scene" else "Scene", Ie.faint, Ie.faint, null, onNewScene)
    }
}
