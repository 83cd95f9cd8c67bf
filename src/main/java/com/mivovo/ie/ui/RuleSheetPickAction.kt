/*
 * Stores the chosen key and value as the action and lowers the choosing flag; the label argument
 * is not stored.
 */
package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

class RuleSheetPickAction(private val action: MutableState<Pair<String, String>?>, private val choosing: MutableState<Boolean>) : Function3<String, String, String, Unit> {
    override fun invoke(k: String, v: String, label: String) {
        action.value = k to v
        choosing.value = false
    }
}
