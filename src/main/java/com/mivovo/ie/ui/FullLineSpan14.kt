/*
 * Supplies a lazy grid span function that makes an item take its entire row.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private object FullLineSpan14 : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(item: LazyGridItemSpanScope): GridItemSpan {
        // The span equals maxLineSpan, so a two-column grid gives a span of 2 and the item fills
        // both.
        return GridItemSpan(item.maxLineSpan)
    }
}
