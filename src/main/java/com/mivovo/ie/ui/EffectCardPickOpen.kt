/*
 * Callback that sets the shared picking state to true; this class never clears it.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class EffectCardPickOpen(
    private val picking: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        picking.value = true
    }
}
