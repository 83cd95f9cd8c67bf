package com.mivovo.ie.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mivovo.ie.core.Live

/** Off delay (wt), labelled through SK.delay. */
@Composable
fun OffDelayRow(live: Live, send: (String, String) -> Unit) =
    TuneRow("Off delay", live.num("wt", 26), 1..26, SK::delay,
        onCommit = remember(send) { { v: Int -> send("wt", v.toString()) } })
