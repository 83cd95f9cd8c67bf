/*
 * Lists saved devices, one row each with a kind icon, the name and a Ready or Waiting pill.
 * Reading st.value here recomposes the rows when the voice state's ready set changes.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Voice

@Composable
internal fun VoiceDeviceList(devs: List<SavedDevice>, st: State<Voice.State>) {
    Column(Modifier.padding(horizontal = 8.dp)) {
        devs.forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider(color = Ie.line)
            val isReady = d.id in st.value.ready
            Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                IconBubble(kindIcon(d), Ie.cyan, Ie.cyan.copy(alpha = 0.12f), 38.dp, 12.dp)
                Spacer(Modifier.width(12.dp))
                // The weighted name takes the leftover width and stays on one line, which keeps
                // the pill at the row's end.
                Text(d.name, Modifier.weight(1f), style = Ie.text15, color = Ie.text, maxLines = 1)
                StatusPill(if (isReady) "Ready" else "Waiting", if (isReady) Ie.green else Ie.amber)
            }
        }
    }
}
