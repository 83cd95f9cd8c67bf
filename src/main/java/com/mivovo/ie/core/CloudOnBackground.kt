package com.mivovo.ie.core

/** Uploads the cloud copy when the app goes to the background. */
suspend fun onBackground() = Cloud.upload()
