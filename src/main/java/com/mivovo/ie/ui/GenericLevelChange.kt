/*
 * Updates shown on every change; when live is null the send is skipped, so the value stays local.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableIntState
import com.mivovo.ie.core.Capability

internal class GenericLevelChange(
    private val live: ((String, String) -> Unit)?,
    private val capability: Capability,
    private val shown: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(v: Int) { shown.intValue = v; live?.invoke(capability.key, v.toString()) }
}
