package com.mivovo.ie.core

/** Restarts the cloud listen loop when the app returns to the foreground. */
fun onForegroundListen() = Cloud.listen()
