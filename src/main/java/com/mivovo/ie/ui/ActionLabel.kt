/*
 * Draws a confirm-button label in the brand offline colour: "Reset" when what is exactly "reset",
 * otherwise "Remove".
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ActionLabel(
    private val what: String,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        Text(if (what == "reset") "Reset" else "Remove", color = Brand.offline)
    }
}
