/*
 * Renders the delete button's label, which shows a progress wording while the shared busy flag is
 * set and a plain wording otherwise.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun deleteDialogBusy(b: MutableState<Boolean>): Boolean = b.value

@Composable
private fun RowScope.DeleteDialogButtonLabel(busy: MutableState<Boolean>) {
    Text(if (deleteDialogBusy(busy)) "Deleting…" else "Delete", color = Ie.amber)
}
