/*
 * Stores the typed name but keeps only its first 24 characters, so a 30-character name becomes 24.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class WiringSheetName(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(n: String) { nameState.value = n.take(24) }
}
