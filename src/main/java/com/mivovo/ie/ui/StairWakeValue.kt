package com.mivovo.ie.ui

import androidx.compose.runtime.State

/** Reads the current value of [wake]. */
internal fun stairWakeValue(wake: State<Any?>): () -> Any? = { wake.value }
