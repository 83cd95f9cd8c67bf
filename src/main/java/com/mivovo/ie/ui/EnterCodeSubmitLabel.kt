/*
 * Renders the restore button label, which shows a checking wording while a check is in progress.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.EnterCodeSubmitLabel(checking: Boolean) {
    Text(if (checking) "Checking…" else "Restore", color = Ie.cyan)
}
