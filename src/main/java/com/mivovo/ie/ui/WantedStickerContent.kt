/*
 * Draws the row shown while a scanned sticker is held as the pairing target, with a button that
 * drops that target.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mivovo.ie.pair.Sticker

/** A locked target: the code is held and pairs as soon as the device is found. */
@Composable fun WantedStickerRow(w: Sticker, wanted: MutableState<Sticker?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBubble(Ico.qr, Ie.cyan, Ie.cyan.copy(alpha = 0.14f))
        Spacer(Modifier.width(12.dp))
        // A weight of 1 lets the text take the leftover width, so the button stays at the end of
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            // Missing fields fall back, so a null model with tail "a1" reads "Looking for your
            // device ·a1", and a null tail leaves only the dot.
            Text("Looking for ${w.model ?: "your device"} ·${w.idTail ?: ""}", color = Ie.text, style = Ie.head)
            Text("Code read. It pairs as soon as the device is found: put it in pairing mode (below) and keep the phone close.", color = Ie.dim, style = Ie.small)
        }
        // Setting wanted to null drops the held sticker, and remember keeps the same click lambda
        // across recompositions.
        TextButton(onClick = remember { { wanted.value = null } }) { Text("Use a different sticker", color = Ie.cyan, style = Ie.small) }
    }
}
