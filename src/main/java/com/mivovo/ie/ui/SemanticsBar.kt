/*
 * Builds accessibility semantics for a gradient bar: a label, a progress value in a 0..1 range,
 * and a set-progress action routed to the bar's change callback.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress

internal class SemanticsBar(
    private val label: String,
    private val value: Float,
    private val changeState: State<(Float) -> Unit>,
) : ((SemanticsPropertyReceiver) -> Unit) {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = label
        // Clamping keeps the reported value inside the declared range, so 1.2 is reported as 1.
        semantics.progressBarRangeInfo = ProgressBarRangeInfo(value.coerceIn(0f, 1f), 0f..1f)
        semantics.setProgress(
            action = ProgressSetter(changeState)
        )
    }
}
