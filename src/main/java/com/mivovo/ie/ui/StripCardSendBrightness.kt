/*
 * Stores the brightness v in briState, then reports it through send as decimal text under the key
 * prefix + "b".
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class StripCardSendBrightness(
    private val send: (String, String) -> Unit,
    private val prefix: String,
    private val briState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) { briState.intValue = v; send(prefix + "b", v.toString()) }
}
