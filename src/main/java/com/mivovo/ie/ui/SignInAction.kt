package com.mivovo.ie.ui

import android.app.Activity
import android.content.Context
import com.mivovo.ie.core.Cloud

// Starts sign-in; only possible when the context is an Activity.
internal class SignInAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // A non-Activity context returns here without any message to the user.
        val act = ctx as? Activity ?: return
        Cloud.signIn(act)
    }
}
