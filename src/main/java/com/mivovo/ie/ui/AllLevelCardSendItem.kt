/*
 * Click action for one fixed value v: sets shown to v, then sends v as text under "all".
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState

internal class AllLevelCardSendItem(
    private val v: Int,
    private val send: (String, String) -> Unit,
    private val shown: MutableIntState,
) : () -> Unit {
    override fun invoke() { shown.intValue = v; send("all", v.toString()) }
}
