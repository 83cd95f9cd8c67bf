/*
 * Draws the Start label, cyan when ok is true and faint otherwise, within a row scope.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TimerStartLabel(
    private val ok: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text("Start", color = if (ok) Ie.cyan else Ie.faint)
    }
}
