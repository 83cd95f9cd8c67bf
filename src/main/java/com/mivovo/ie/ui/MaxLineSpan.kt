/*
 * Span function that gives a lazy grid item the scope's maxLineSpan, read again on each call.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Spans the full grid line
private object MaxLineSpan : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope) = GridItemSpan(scope.maxLineSpan)
}
