/*
 * Stores a brightness value in state, then passes it to live as decimal text under the key prefix
 * + "b".
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class StripCardLiveBrightness(
    private val live: (String, String) -> Unit,
    private val prefix: String,
    private val briState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) { briState.intValue = v; live(prefix + "b", v.toString()) }
}
