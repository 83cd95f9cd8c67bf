package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of the text dialog's confirm button, in cyan.
 */
internal class ConfirmLabel(private val confirm: String) {
    /**
     * A RowScope extension, so it fits a Material 3 button's row content.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(text=confirm, color=Ie.cyan)
    }
}
