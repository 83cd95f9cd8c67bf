/*
 * Offset callback that ignores its argument, for handlers needing no action.
 */
package com.mivovo.ie.ui

import androidx.compose.ui.geometry.Offset

private object IgnoreOffset : (Offset) -> Unit {
    override fun invoke(offset: Offset) {}
}
