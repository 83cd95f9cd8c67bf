package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mivovo.ie.core.Capability

@Composable
fun AllLevelCard(
    all: Capability.Level,
    send: (String, String) -> Unit,
    /** Called while the slider moves. */
    live: (String, String) -> Unit = { _, _ -> },
) {
    // Local copy of the level so the % badge follows the slider at once.
    val shown = remember { mutableIntStateOf(all.value) }
    // Re-sync the local level whenever the state value changes from elsewhere; remember alone
    // would keep the first value.
    LaunchedEffect(all.value) { shown.intValue = all.value }         // follow state
    GlassCard(enter(Modifier.fillMaxWidth(), 1)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.dimmer, Ie.amber, Ie.amber.copy(alpha = .16f), 36.dp, 12.dp)
            Spacer(Modifier.width(12.dp))
            Text("All channels", modifier = Modifier.weight(1f),
                color = Ie.text, style = Ie.head)
            Text("${shown.intValue}%", color = Ie.amberText, style = Ie.title)
        }
        Spacer(Modifier.height(14.dp))
        // The slider reads the state value, while the badge reads the local copy. Drag steps go to
        // live and the final value goes to send, both as "00,<level>%", so 30 becomes "00,30%".
        IeSlider(all.value, emphasized = true,
            onChange = { v -> shown.intValue = v; live("SV", "00,$v%") },
            onChangeEnd = { v -> shown.intValue = v; send("SV", "00,$v%") })
        Spacer(Modifier.height(14.dp))
        // Presets: a label and its level
        Row(modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // A preset is marked only on an exact match, so 45% marks none.
            listOf("Night" to 10, "Relax" to 30, "Half" to 50, "Full" to 100).forEach { (l, v) ->
                Preset(l, "$v%", Modifier.weight(1f), shown.intValue == v) { shown.intValue = v; send("SV", "00,$v%") }
            }
        }
    }
}
