/*
 * Builds a card body: the given text above a faint "Tap to close" hint.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The ColumnScope receiver means the caller's card must supply the column.
 */
internal fun HomeScreenCardContent(n: String): @Composable ColumnScope.() -> Unit = {
    Text(n, color = Ie.text, style = Ie.text15)
    Text("Tap to close", color = Ie.faint, style = Ie.small)
}
