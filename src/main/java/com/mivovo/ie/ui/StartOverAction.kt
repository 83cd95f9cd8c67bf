package com.mivovo.ie.ui

import com.mivovo.ie.core.Cloud

// Starts the cloud flow over.
internal object StartOverAction : () -> Unit {
    override fun invoke() {
        Cloud.startOver()
    }
}
