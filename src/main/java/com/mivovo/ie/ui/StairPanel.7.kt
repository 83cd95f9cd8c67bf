package com.mivovo.ie.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Tile composable draws a glass-card tile with a label, a value and optional extra content.
@Composable
private fun Tile(
    label: String, value: String, modifier: Modifier,
    small: Boolean = false, extra: (@Composable () -> Unit)? = null,
) {
    GlassCard(modifier, padding = 14.dp) {
        Text(label, color = Ie.faint, style = Ie.small)
        // Small tiles shrink the head style to 15sp instead of using title.
        Text(
            value, color = Ie.text,
            style = if (small) Ie.head.copy(fontSize = 15.sp) else Ie.title,
            modifier = Modifier.padding(top = 4.dp)
        )
        // The 8dp spacer appears only with extra content, so plain tiles end at the value.
        extra?.let { Spacer(Modifier.height(8.dp)); it() }
    }
}
