package com.mivovo.ie.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Scenes

/** The two colours of each scene tint, by the tint number a scene keeps. */
internal val sceneTints: List<Pair<Color, Color>> = listOf(
    Color(0xFF3FD8FF) to Color(0xFF2B8CFF),
    Color(0xFFA98BFF) to Color(0xFF6B4BFF),
    Color(0xFFFFB547) to Color(0xFFFF7A2E),
    Color(0xFFFF6B9A) to Color(0xFFE0407A),
    Color(0xFF30D158) to Color(0xFF1E9E6E),
    Color(0xFF7A8CFF) to Color(0xFF2E3F9E),
)

/** A scene's colours; any tint number maps onto the list, so an unknown one still draws. */
fun sceneColours(tint: Int): Pair<Color, Color> = sceneTints[Math.floorMod(tint, sceneTints.size)]

/** Ready-made starts for a new scene: name, icon and tint. The editor gets the index. */
internal val sceneTemplates = listOf(
    Triple("Good night", "moon", 5), Triple("Movie", "film", 1), Triple("Morning", "coffee", 2),
    Triple("Away", "door", 0), Triple("Relax", "leaf", 4),
)

/** The Scenes tab: all on, all off, every scene of the home and a tile for a new one. */
@Composable
fun ScenesScreen(onEdit: (String?, Int?) -> Unit) {
    val home by HomeStore.data.collectAsState()
    val runs = Scenes.runs.collectAsState()
    // Each tile class is called directly: called through the function type, a class's composable invoke is not found.
    val tiles: List<@Composable (Modifier) -> Unit> = listOf<@Composable (Modifier) -> Unit>({ AllOnTile(runs)(it) }, { AllOffTile(runs)(it) }) +
        home.scenes.map { sc -> @Composable { m: Modifier -> SceneTileItem(sc, runs, onEdit)(m) } } + @Composable { m: Modifier -> NewSceneTileItem(onEdit)(m) }
    Page("Scenes", onBack = null, subtitle = "One tap sets many devices at once") {
        tiles.chunked(2).forEachIndexed { r, pair ->
            Row(Modifier.fillMaxWidth().enter(r), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                pair.forEach { it(Modifier.weight(1f)) }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        if (home.scenes.isEmpty()) {
            SectionTitle("Ideas")
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                sceneTemplates.take(3).forEachIndexed { i, t -> Chip(t.first, false, ScenesScreenEditAt(onEdit, i)) }
            }
        }
        AutomationsSection()
        // Room for the floating bottom bar under the last card, as Home leaves.
        Spacer(Modifier.height(66.dp))
    }
}

/** One tile: a glowing icon that shows the run's progress, the name and a line under it. */
@Composable
internal fun SceneTile(
    modifier: Modifier, icon: ImageVector, name: String, sub: String, colours: Pair<Color, Color>,
    run: Scenes.Run?, onEdit: (() -> Unit)?, onClick: () -> Unit
) {
    val going = run as? Scenes.Run.Going
    val done = run as? Scenes.Run.Finished
    val progress = animateFloatAsState(
        if (going != null && going.total > 0) going.done / going.total.toFloat() else 0f, label = "scene")
    GlassCard(modifier, onClick = onClick) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Box(Modifier.size(68.dp).drawBehind(SceneTileDrawBehind(colours.first, progress)), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(28.dp), tint = colours.second)
            }
            Spacer(Modifier.weight(1f))
            if (onEdit != null) IconButton(onEdit) { Icon(Ico.edit, "Edit", Modifier.size(18.dp), tint = Ie.dim) }
        }
        Text(name, style = Ie.head, color = Ie.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
        val line = when {
            going != null -> "Running… ${going.done} of ${going.total}"
            done != null && done.failed.isEmpty() -> "Done"
            done != null -> done.failed.first()
            else -> sub
        }
        Text(line, style = Ie.small, color = if (done != null && done.failed.isNotEmpty()) Ie.amberText else Ie.dim,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The tile that starts a new scene. */
@Composable
internal fun NewSceneTile(modifier: Modifier, onClick: () -> Unit) {
    GlassCard(modifier, onClick = onClick) {
        Box(Modifier.size(68.dp), contentAlignment = Alignment.Center) {
            Icon(Ico.plus, null, Modifier.size(28.dp), tint = Ie.faint)
        }
        Text("New scene", style = Ie.head, color = Ie.text)
        Text("Pick devices and how they are", style = Ie.small, color = Ie.dim)
    }
}
