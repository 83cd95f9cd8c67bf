/*
 * Invoking this action clears the shared chosen-device state by setting it to null.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.pair.Pairing.Nearby

class ClearChosenAction(private val chosen: MutableState<Nearby?>) : () -> Unit {
    override fun invoke() { chosen.value = null }
}
