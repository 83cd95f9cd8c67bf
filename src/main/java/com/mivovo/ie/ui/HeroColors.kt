/*
 * Groups four Compose colours, named by role, into one immutable value.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.graphics.Color

internal class HeroColors(
    val ink: Color,
    val cyan: Color,
    val violet: Color,
    val amber: Color,
)
