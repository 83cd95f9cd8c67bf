package com.mivovo.ie.ui

import com.mivovo.ie.core.Cloud

// Passes the entered code to the cloud.
internal object EnterCodeAction : (String) -> Unit {
    override fun invoke(it: String) {
        // The code is passed on unfiltered, with no length or digit check.
        Cloud.enterCode(it)
    }
}
