/*
 * Builds a click handler that flips the shared showCloud flag on each call.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal fun ToggleCloudAction(showCloud: MutableState<Boolean>): () -> Unit = { showCloud.value = !showCloud.value }
