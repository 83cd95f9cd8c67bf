/*
 * Lays out one row of the sheet: the action's description, built by Schedule.describe from the
 * live caps and the device's labels, beside a Change button.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.mivovo.ie.core.Live
import com.mivovo.ie.core.SavedDevice
import com.mivovo.ie.core.Schedule

/** A schedule action and its Change control. */
@Composable
internal fun ColumnScope.RuleSheetDescribeRow(k: String, v: String, live: Live, dev: SavedDevice, choosing: MutableState<Boolean>) {
    // Weight 1f lets the text take all the width the button leaves free.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            Schedule.describe(k, v, live.caps, dev.labels),
            Modifier.weight(1f),
            Ie.amberText,
            style = Ie.head
        )
        // This only raises the flag; RuleSheetDismissChooser and RuleSheetPickAction lower it
        // again.
        PillButton("Change") { choosing.value = true }
    }
}
