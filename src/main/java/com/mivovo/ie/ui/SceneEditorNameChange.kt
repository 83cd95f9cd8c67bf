package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SceneEditorNameChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        val it = p1
        // Scene names are capped at 24 characters
        name.value = it.take(24)
    }
}
