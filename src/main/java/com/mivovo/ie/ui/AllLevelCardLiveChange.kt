/*
 * Records the new value in shown, then passes it as text to live under the "all" key.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AllLevelCardLiveChange(
    private val live: (String, String) -> Unit,
    private val shown: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) { shown.intValue = v; live("all", v.toString()) }
}
