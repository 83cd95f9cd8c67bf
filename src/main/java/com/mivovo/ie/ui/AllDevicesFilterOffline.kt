/*
 * Click handler that sets the shared filter state to "offline" when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AllDevicesFilterOffline(private val filterState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        filterState.value = "offline"
    }
}
