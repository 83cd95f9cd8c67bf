/*
 * Writes its fixed index i into catState when invoked, which selects that category.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

private class StripCardSelectCategory(
    private val i: Int,
    private val catState: MutableIntState,
) : () -> Unit {
    override fun invoke() { catState.intValue = i }
}
