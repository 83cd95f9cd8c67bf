package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.Live

/** Group size (gp) with a plain numeric label. */
@Composable
fun GroupSizeRow(live: Live, send: (String, String) -> Unit) =
    TuneRow("Group size", live.num("gp", 10), 1..24, IntLabel,
        onCommit = remember(send) { { v: Int -> send("gp", v.toString()) } })
