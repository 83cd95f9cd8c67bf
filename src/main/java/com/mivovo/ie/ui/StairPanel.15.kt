package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Live
import org.json.JSONObject

// Shows whether it is day or night and, when known, the sunset and sunrise times.
@Composable
private fun NightCard(live: Live) {
    // Without extra data the card is not drawn at all.
    val x = live.extra ?: return
    // Absent keys read as -1, meaning not known.
    val day = x.optInt("day", -1)
    val sunrise = x.optInt("sr", -1)
    val sunset = x.optInt("ss", -1)

    SectionTitle("Night only")
    GlassCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBubble(Ico.moon, Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 40.dp, 13.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (day < 0) {
                    Text("Day and night not known yet", color = Ie.text, style = Ie.head)
                    Text(
                        "The controller needs the internet once, for the time and its place. Until then night only lets the sensors work all day.",
                        color = Ie.dim, style = Ie.small,
                    )
                } else {
                    val isDay = day == 1
                    val headline = when {
                        // Times are shown only when both are known, and then the day or night
                        // state moves to the detail line.
                        sunrise >= 0 && sunset >= 0 -> "Sunset ${clock12(sunset)} · sunrise ${clock12(sunrise)}"
                        isDay -> "Daytime now"
                        else -> "Night now"
                    }
                    // Missing parts are dropped and an empty city counts as missing, so the detail
                    // line can be blank.
                    val detail = listOfNotNull(
                        if (sunrise >= 0 && sunset >= 0) (if (isDay) "Daytime now" else "Night now") else null,
                        x.optString("cty").ifEmpty { null },
                    ).joinToString(" · ")
                    Text(headline, color = Ie.text, style = Ie.head)
                    Text(detail, color = Ie.dim, style = Ie.small)
                }
            }
        }
    }
}

// Formats minutes since midnight as a 12-hour clock time.
private fun clock12(m: Int): String {
    val h = m / 60
    // (h + 11) % 12 + 1 maps hour 0 to 12 and 13 to 1. For example, 1125 gives h = 18, so "6:45
    // PM".
    return "%d:%02d %s".format((h + 11) % 12 + 1, m % 60, if (h % 24 >= 12) "PM" else "AM")
}
