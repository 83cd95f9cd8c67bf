/*
 * Creates the filter state, starting at "all"; each call returns a new, independent state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AllDevicesFilterInitial : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("all")
    }
}
