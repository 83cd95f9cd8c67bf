package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Starts with no room selected.
 */
internal val HomeScreenRoomState: () -> MutableState<String?> = { mutableStateOf(null) }
