/*
 * Turns the shared renaming flag on when invoked; nothing here turns it off.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class StartRenameAction(
    private val renaming: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = true
    }
}
