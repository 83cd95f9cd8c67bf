/*
 * Builds a lazy-grid item: a full-width GlassCard showing the text n.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Tapping the card runs HomeScreenCardDismiss; the body comes from HomeScreenCardContent.
 */
internal fun HomeScreenCardItem(n: String): @Composable LazyGridItemScope.() -> Unit = {

    GlassCard(Modifier.fillMaxWidth(), onClick = HomeScreenCardDismiss, content = HomeScreenCardContent(n))
}
