/*
 * Navigation action that sets the shared page state to start.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class GoToStartPage(private val page: MutableState<String>) : () -> Unit {
    override fun invoke() {
        page.value = "start"
    }
}
