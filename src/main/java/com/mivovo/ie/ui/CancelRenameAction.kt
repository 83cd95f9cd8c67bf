/*
 * Closes the renaming state by setting its flag to false.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal fun CancelRenameAction(renaming: MutableState<Boolean>) {
    renaming.value = false
}
