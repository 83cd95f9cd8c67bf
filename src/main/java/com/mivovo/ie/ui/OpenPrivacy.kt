/*
 * Action holding a Context that opens the privacy policy when invoked.
 */
package com.mivovo.ie.ui

import android.content.Context

internal class OpenPrivacy(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        openPrivacyPolicy(ctx)
    }
}
