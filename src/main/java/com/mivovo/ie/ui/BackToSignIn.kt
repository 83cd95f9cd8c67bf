package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "Back to sign in" link label.
 */
internal val BackToSignIn: @Composable RowScope.() -> Unit = {
    Text(
        "Back to sign in",
        color = Ie.dim
    )
}
