/*
 * Exposes Cloud.signOut as a shared no-argument callback object.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Cloud

object SignOutAction : () -> Unit {
    override fun invoke() = Cloud.signOut()
}
