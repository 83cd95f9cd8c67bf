package com.mivovo.ie.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Account-screen state held outside composition. */
object AccountUi {
    /** Whether the delete-account confirmation is open. */
    var confirmDelete by mutableStateOf(false)
}
