/*
 * Matches a Ble.Turn holding this exact deferred ticket, compared by identity, not equality.
 */
package com.mivovo.ie.net

import kotlinx.coroutines.CompletableDeferred

private class TicketMatcher(private val ticket: CompletableDeferred<Unit>) : (Ble.Turn) -> Boolean {
                override fun invoke(it: Ble.Turn) = it.ticket === ticket
            }
