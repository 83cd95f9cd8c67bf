package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

@Composable
private fun EffectCard(device: SavedDevice, live: Live, send: (String, String) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    // A missing "pa" counts as cycling on.
    val onEffects = live.num("pa", 1) == 1
    val currentEffect = live.num("pan", 1)
    GlassCard(modifier = Modifier.fillMaxWidth().enter(6), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            // Effect numbers are 1-based, so shift by one; a number of 0 or past the list end
            // leaves the subtitle empty instead of throwing.
            val sub = SK.EFFECTS.getOrNull(currentEffect - 1).orEmpty()
            InfoRow("Effect animation", sub, icon = Ico.scenes, onClick = { picking = true })
            HorizontalDivider(color = Ie.line)
            InfoRow("Cycle through all", icon = Ico.refresh) {
                Switch(onEffects, { send("pa", if (it) "1" else "0") }, colors = switchColors())
            }
            // Seconds per effect only matter while cycling, so the row is hidden otherwise.
            if (onEffects) {
                HorizontalDivider(color = Ie.line)
                TuneRow("Seconds each", live.num("pcs", 10), 2..60, { "$it" }, { device.setPcs(it) }, { send("pcs", it.toString()) })
            }
        }
    }
    if (picking) OptionSheet(
        title = "Effect animation",
        options = SK.EFFECTS.mapIndexed { i, n -> Opt(i + 1, n) },
        currentEffect,
        onDismiss = { picking = false },
        onPick = {
            send("pan", it.toString())
            picking = false
        }
    )
}
