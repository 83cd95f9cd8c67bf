package com.mivovo.ie.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "Forgot password?" link label. */
internal val ForgotPassword: @Composable RowScope.() -> Unit = {
    Text(
        "Forgot password?",
        color = Ie.cyan
    )
}
