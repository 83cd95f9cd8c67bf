package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Label of the "Set password" button, showing a wait text while busy.
internal class ConfirmButtonLabel(private val pwBusy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Reading pwBusy.value here recomposes the label when the busy flag changes.
        Text(
            text = if (pwBusy.value) "Please wait…" else "Set password",
            color = Ie.cyan
        )
    }
}
