/*
 * Adds one lazy-list item for each entry in shown and draws each one as an EffectTile.
 */
package com.mivovo.ie.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

private class StripCardRow(
    private val shown: List<Int>,
    private val state: StripState,
    private val clock: State<Long>,
    private val send: (String, String) -> Unit,
    private val prefix: String,
) : (LazyListScope) -> Unit {
    /**
     * Item keys are the entry values, so each value in shown must be unique.
     */
    override fun invoke(scope: LazyListScope) = scope.items(shown.size, key = { shown[it] }) { i ->
        val e: Int = shown[i]; val f: Boolean = (e == state.fx)
        EffectTile(e, state, f, clock) { send(prefix + "e", e.toString()) }
    }
}
