package com.mivovo.ie.core

import com.mivovo.ie.core.Cloud.foreground
import com.mivovo.ie.core.Cloud.listen
import com.mivovo.ie.core.Cloud.listening
import com.mivovo.ie.core.Cloud.stopListening

// Drop the live listener if there is one, and re-attach it while a UI is in the foreground.
fun relistenAfterChange() { if (listening) { stopListening(); if (foreground) listen() } else if (foreground) listen() }
