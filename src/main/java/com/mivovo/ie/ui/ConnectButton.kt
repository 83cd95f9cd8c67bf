package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "Connect" button label on the add-device screen. */
internal val ConnectButton: @Composable RowScope.() -> Unit = {
    Text(
        "Connect",
        color = Ie.cyan
    )
}
