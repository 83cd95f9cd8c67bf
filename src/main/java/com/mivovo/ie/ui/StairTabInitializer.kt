/*
 * Creates a new MutableIntState starting at zero each time it is invoked, serving as a state
 * factory.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object StairTabInitializer : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
