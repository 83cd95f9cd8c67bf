package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live

@Composable
private fun UsageCard(live: Live) {
    // Without extra, nothing is drawn, not even the section title.
    val x = live.extra ?: return
    SectionTitle("Usage")
    GlassCard(Modifier.fillMaxWidth(), padding = 8.dp) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            val pl = x.optInt("pl", 100)
            InfoRow("Walks today", x.optInt("wtd").toString(), icon = Ico.chart)
            HorizontalDivider(color = Ie.line)
            InfoRow("Walks in all", x.optLong("wtl").toString())
            HorizontalDivider(color = Ie.line)
            // Run times are counts of pl steps: 25 steps at the default pl of 100 gives 25 * 100 /
            // 1000f = 2.5 s.
            InfoRow("Run up / down", "%.1f s / %.1f s".format(x.optInt("pu") * pl / 1000f, x.optInt("pd") * pl / 1000f))
            HorizontalDivider(color = Ie.line)
            InfoRow("Stays lit", "${x.optInt("hs")} s")
            HorizontalDivider(color = Ie.line)
            InfoRow("Power now", "about ${x.optInt("w")} W")
            HorizontalDivider(color = Ie.line)
            InfoRow("Running for", SK.uptime(x.optLong("up")))
            HorizontalDivider(color = Ie.line)
            val hf = live.num("hf")
            // hf comes from live rather than extra; any value other than 0, 1 or 2 reads as both
            // failing, and only 0 shows green.
            InfoRow(
                "Sensors",
                when (hf) {
                    0 -> "OK"
                    1 -> "Top fault"
                    2 -> "Bottom fault"
                    else -> "Both fault"
                },
                valueColor = if (hf == 0) Ie.green else Ie.red
            )
        }
    }
}
