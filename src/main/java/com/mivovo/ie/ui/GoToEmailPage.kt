/*
 * Navigation action that sets the shared page state to email.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

private class GoToEmailPage(private val page: MutableState<String>) : () -> Unit {
    override fun invoke() {
        page.value = "email"
    }
}
