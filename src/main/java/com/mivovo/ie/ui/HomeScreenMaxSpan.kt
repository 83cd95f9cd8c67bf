package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Makes a grid item take the full row. */
private object HomeScreenMaxSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    /**
     * maxLineSpan is the column count of the current line, so the item always fills the row.
     */
    override fun invoke(scope: LazyGridItemSpanScope): GridItemSpan = GridItemSpan(scope.maxLineSpan)
}
