package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

// Stores the trimmed host typed into the developer card.
internal class DeveloperHostInput(
    private val hostState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        hostState.value = value.trim()
    }
}
