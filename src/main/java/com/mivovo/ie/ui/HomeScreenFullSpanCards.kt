package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Makes a grid item span the full grid width.
 */
internal val HomeScreenFullSpanCards: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
