package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "Cancel" button label on the add-device screen. */
internal val AddDeviceCancel: @Composable RowScope.() -> Unit = {
    Text(
        "Cancel",
        color = Ie.dim
    )
}
