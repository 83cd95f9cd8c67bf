package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mivovo.ie.core.HomeStore
import com.mivovo.ie.core.Live

// Small state-reading and state-writing helpers used by the quick sheet, which
// read the home data and live device map and write a string into a mutable state.

private fun readHomeData(state: State<HomeStore.Data>): HomeStore.Data = state.value

/**
 * Reading value inside composition subscribes the caller to later map changes.
 */
private fun readLiveMap(state: State<Map<String, Live>>): Map<String, Live> = state.value

/**
 * Assigning value makes every reader of this state recompose with the new string.
 */
internal fun writeQuickSheetValue(state: MutableState<String>, value: String) {
    state.value = value
}
