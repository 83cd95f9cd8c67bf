/*
 * Click handler that sets the shared filter state to "online" when invoked.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AllDevicesFilterOnline(private val filterState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        filterState.value = "online"
    }
}
