/*
 * Builds the step fade row: each value during a change goes to DeviceHub through StairFadeSender,
 * while the committed value goes through send, both under "sf".
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice

/** Step fade, range 1–25. */
@Composable
fun StairFadeRow(live: Live, send: (String, String) -> Unit, d: SavedDevice) {
    // StairFadeSender(d) is created again on every recomposition, unlike the remembered commit
    // handler.
    TuneRow(
        label = "Step fade",
        value = live.num("sf", 25),
        range = 1..25,
        fmt = StairStepFormat,
        onLive = StairFadeSender(d),
        onCommit = remember(send) { StairFadeCommit(send) },
    )
}
