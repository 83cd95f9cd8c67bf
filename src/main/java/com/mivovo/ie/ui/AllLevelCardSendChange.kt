/*
 * Records the new value in shown, then passes it as text to send under the "all" key.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AllLevelCardSendChange(
    private val send: (String, String) -> Unit,
    private val shown: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) { shown.intValue = v; send("all", v.toString()) }
}
