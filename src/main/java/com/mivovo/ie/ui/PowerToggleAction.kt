/*
 * Binds one power toggle to its callback, giving a no-argument action for click handlers.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability

private class PowerToggleAction(
            private val onPower: (Capability.Toggle) -> Unit,
            private val power: Capability.Toggle
        ) : () -> Unit {
            override fun invoke() = onPower(power)
        }
