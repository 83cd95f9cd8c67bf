/*
 * Click handler that sets the shared filter state back to "all", its initial value.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class AllDevicesFilterAll(private val filterState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        filterState.value = "all"
    }
}
