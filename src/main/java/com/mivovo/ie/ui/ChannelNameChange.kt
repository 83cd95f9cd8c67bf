/*
 * Text-field callback that stores the typed name, cut to 24 characters.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class ChannelNameChange(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) { name.value = text.take(24) }
}
