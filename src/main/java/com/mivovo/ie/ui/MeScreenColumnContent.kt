/*
 * Builds the list of settings rows on the Me screen, each a tappable InfoRow separated by
 * dividers. Two rows change with app state: voice shows its on/off status, and members shows a
 * count or "just you". Taps either go to the screen callbacks or open outside pages through the
 * given Context.
 */
package com.mivovo.ie.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.Sharing
import com.mivovo.ie.core.Voice

// Me: settings rows shown inside the card
@Composable internal fun ColumnScope.MeScreenColumnContent(onRooms: () -> Unit, onVoice: () -> Unit, onMembers: () -> Unit, onJoin: () -> Unit, voice: State<Voice.State>, share: State<Sharing.State>, ctx: Context) {
    // Padding goes on the inner Column, so the dividers are inset along with the rows.
    val hz = Modifier.padding(horizontal = 8.dp)
    Column(hz, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        InfoRow("Home and rooms", icon = Ico.home, onClick = onRooms); HorizontalDivider(color = Ie.line)
        // Both the status text and its colour depend on voice.value.on: cyan "Alexa & Google on"
        // when true, dim "off" when false.
        InfoRow("Remote & Voice", if (voice.value.on) "Alexa & Google on" else "off", if (voice.value.on) Ie.cyan else Ie.dim, icon = Ico.cloud, onClick = onVoice); HorizontalDivider(color = Ie.line)
        // With 3 people this reads "3 people · " followed by the lowercased words of the user's
        // own entry; with 0 or 1 it reads "just you".
        InfoRow("Home members", if (share.value.people.size > 1) "${share.value.people.size} people · ${share.value.me.words.lowercase()}" else "just you", icon = Ico.me, onClick = onMembers); HorizontalDivider(color = Ie.line)
        // Uses the same size threshold as the members row, so "Join a home" appears exactly when
        // that row says "just you".
        if (share.value.people.size <= 1) { InfoRow("Join a home", icon = Ico.link, onClick = onJoin); HorizontalDivider(color = Ie.line) }
        InfoRow("Help and support", icon = Ico.help, onClick = { openHelp(ctx) }); HorizontalDivider(color = Ie.line)
        InfoRow("Privacy policy", icon = Ico.lock, onClick = OpenPrivacy(ctx)); HorizontalDivider(color = Ie.line)
        // As the last row it has no divider after it.
        InfoRow("store.example", icon = Ico.chip, onClick = { openSite(ctx) })
    }
}
