/*
 * Invoking it sets renamingState to true, and nothing here sets it back to false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Opens the rename state.
private class MeScreenRenameAction(
    private val renamingState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        renamingState.value = true
    }
}
