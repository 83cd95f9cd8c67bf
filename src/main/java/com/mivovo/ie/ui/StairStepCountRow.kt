/*
 * Builds the step count tuning row from the live "sc" value; remember(send) keeps one
 * StairCountCommit until the send callback changes.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.Live

@Composable
fun StairStepCountRow(live: Live, send: (String, String) -> Unit) {
    TuneRow(
        label = "Step count",
        value = live.num("sc", 24),
        range = 1..24,
        fmt = { SK.auto(it, 24) },
        onCommit = remember(send) { ScSend(send) },
    )
}
