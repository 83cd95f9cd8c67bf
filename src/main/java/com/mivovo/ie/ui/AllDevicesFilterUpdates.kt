/*
 * Click handler that sets the shared filter state to "updates" when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AllDevicesFilterUpdates(private val filterState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        filterState.value = "updates"
    }
}
