/*
 * Stateless handler that starts an update check through Updates.check each time it is invoked.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Updates

internal object UpdatesCheck : () -> Unit {
    override fun invoke() {
        Updates.check()
    }
}
