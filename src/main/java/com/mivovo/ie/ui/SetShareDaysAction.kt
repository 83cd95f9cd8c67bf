/*
 * Callback bound to one fixed day count n, written into the shared days state.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

internal class SetShareDaysAction(private val n: Int, private val days: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        days.value = n
    }
}
