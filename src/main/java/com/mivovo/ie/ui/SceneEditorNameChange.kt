package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SceneEditorNameChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Scene names are capped at 24 characters
        name.value = text.take(24)
    }
}
