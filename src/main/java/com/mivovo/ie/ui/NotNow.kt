package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Not now" button label.
 */
internal val NotNow: @Composable RowScope.() -> Unit = {
    Text(
        "Not now",
        color = Ie.dim
    )
}
