/*
 * Draws the password field's eye icon from the show state, at 20 dp with the dim tint: eye-off
 * labelled Hide password while shown, and eye labelled Show password while hidden.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun PasswordToggleIcon(show: MutableState<Boolean>) {
    Icon(
        imageVector = if (show.value) Ico.eyeOff else Ico.eye,
        contentDescription = if (show.value) "Hide password" else "Show password",
        modifier = Modifier.size(20.dp),
        tint = Ie.dim
    )
}
