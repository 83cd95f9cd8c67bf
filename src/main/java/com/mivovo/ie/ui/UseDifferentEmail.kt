package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Use a different email" link label.
 */
internal val UseDifferentEmail: @Composable RowScope.() -> Unit = {
    Text(
        "Use a different email",
        color = Ie.dim
    )
}
