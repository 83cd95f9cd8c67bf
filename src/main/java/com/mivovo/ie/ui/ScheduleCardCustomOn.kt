package com.mivovo.ie.ui

import androidx.compose.runtime.MutableState

/** Turns the card's custom mode on. */
internal class ScheduleCardCustomOn(private val custom: MutableState<Boolean>) : () -> Unit {
    /**
     * This changes only the local flag; no rules are saved here.
     */
    override fun invoke() {
        custom.value = true
    }
}
