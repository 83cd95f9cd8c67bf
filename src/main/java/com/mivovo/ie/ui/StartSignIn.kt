/*
 * Starts Cloud sign-in only when the held Context is an Activity; otherwise nothing happens.
 */
package com.mivovo.ie.ui

import android.app.Activity
import android.content.Context
import com.mivovo.ie.core.Cloud

private class StartSignIn(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        (ctx as? Activity)?.let { Cloud.signIn(it) }
    }
}
