package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Makes a grid item take the full row. */
private object HomeScreenMaxSpanItem : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * Spanning maxLineSpan keeps the item full-width whatever column count the grid uses.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)
}
