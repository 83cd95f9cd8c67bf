package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live

@Composable
private fun StairSetup(live: Live, onSend: (String, String) -> Unit) {
    // Key of the setting whose option sheet is showing, or null for none; every sheet sets it back
    // to null on dismiss and on pick, so only one sheet is open at a time.
    var open by remember { mutableStateOf<String?>(null) }
    val type = live.num("it", 3)

    // Install types the controller reports; all three when it reports none.
    val allowedTypes = run {
        // No "its" array, or no extra at all, offers all three install types.
        val arr = live.extra?.optJSONArray("its")
        if (arr != null) List(arr.length()) { arr.optInt(it) } else listOf(1, 2, 3)
    }

    SectionTitle("Installation")
    GlassCard(Modifier.fillMaxWidth().enter(1), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            InfoRow("Install type", SK.INSTALL_TYPES[type] ?: "",
                icon = Ico.stair, onClick = { open = "it" })
            Text(SK.INSTALL_HINTS[type] ?: "",
                color = Ie.faint, style = Ie.small,
                modifier = Modifier.padding(start = 46.dp, bottom = 8.dp))

            HorizontalDivider(color = Ie.line)
            // Lowercased to read as part of the row label; a value not in PLACEMENTS shows blank.
            val place = SK.PLACEMENTS.firstOrNull { it.first == live.num("cp", 2) }
            InfoRow("Controller is at the", place?.second?.lowercase() ?: "",
                icon = Ico.chip, onClick = { open = "cp" })

            HorizontalDivider(color = Ie.line)
            // Any value not listed in LONG_DATA reads as Off.
            val long = SK.LONG_DATA.firstOrNull { it.first == live.num("ld") }
            InfoRow("Long data (CN57)", long?.second ?: "Off",
                icon = Ico.wifi, onClick = { open = "ld" })
        }
    }

    SectionTitle("Strip")
    GlassCard(Modifier.fillMaxWidth().enter(2), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            val strip = SK.STRIP_TYPES.firstOrNull { it.first == live.num("st", 1) }
            InfoRow("Strip type", strip?.second ?: "",
                icon = Ico.tune, onClick = { open = "st" })
            HorizontalDivider(color = Ie.line)
            val order = SK.COLOUR_ORDERS.firstOrNull { it.first == live.num("co", 3) }
            InfoRow("Colour order", order?.second ?: "",
                icon = Ico.dimmer, onClick = { open = "co" })
        }
    }
    Text("If red shows as green, change the colour order while the strip is lit and watch it correct itself.",
        color = Ie.faint, style = Ie.small)

    // The calibration card shows when the current mode lists "cal", or whenever the "cal" setting
    // is 1.
    val helpMode = SK.visible(live.num("mode", 11)).contains("cal")
    if (helpMode || live.num("cal") == 1) CalibrationCard(live, onSend)

    UsageCard(live)
    NightCard(live)

    when (open) {
        "it" -> {
            // Only the reported types are offered, though the row above still shows the current
            // type even if it is not among them.
            val opts = allowedTypes.map { n ->
                Opt(n, SK.INSTALL_TYPES[n] ?: "", SK.INSTALL_HINTS[n])
            }
            OptionSheet("Install type", opts, type,
                "Changing it may restart the controller.",
                { open = null }) { onSend("it", it.toString()); open = null }
        }
        "cp" -> OptionSheet("Where is the controller?",
            SK.PLACEMENTS.map { Opt(it.first, it.second) },
            live.num("cp", 2), "Decides which end of the stairs lights first.",
            { open = null }) { onSend("cp", it.toString()); open = null }
        "ld" -> OptionSheet("Long data (CN57)",
            SK.LONG_DATA.map { Opt(it.first, it.second) },
            live.num("ld"),
            "Copies one data output down a long cable (the terminal marks D1 to D4).",
            { open = null }) { onSend("ld", it.toString()); open = null }
        "st" -> OptionSheet("Strip type",
            SK.STRIP_TYPES.map { Opt(it.first, it.second) },
            live.num("st", 1), "As printed on the strip reel. The controller restarts to change it.",
            { open = null }) { onSend("st", it.toString()); open = null }
        "co" -> OptionSheet("Colour order",
            SK.COLOUR_ORDERS.map { Opt(it.first, it.second) },
            live.num("co", 3), "Applies at once, no restart.",
            { open = null }) { onSend("co", it.toString()); open = null }
    }
}
