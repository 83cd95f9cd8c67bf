package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState
import com.mivovo.ie.core.Automation
import com.mivovo.ie.core.Automations

/** Add-or-replace the automation in the saved list, persist, and report any error. */
internal suspend fun saveAutomation(list: List<Automation>?, a: Automation, err: MutableState<String?>) {
    val current = list ?: emptyList()
    // An existing id is replaced where it sits, keeping list order; an unknown id is appended at
    // the end.
    val next = if (current.any { it.id == a.id }) current.map { if (it.id == a.id) a else it } else current + a
    err.value = Automations.save(next)
}

/** Take the automation out of the saved list, persist, and report any error. */
internal suspend fun deleteAutomation(list: List<Automation>?, a: Automation, err: MutableState<String?>) {
    err.value = Automations.save((list ?: emptyList()).filter { it.id != a.id })
}
