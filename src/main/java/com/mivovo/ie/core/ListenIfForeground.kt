package com.mivovo.ie.core

import com.mivovo.ie.core.Cloud.foreground
import com.mivovo.ie.core.Cloud.listen

// Attach the data listeners only while a UI is in the foreground.
fun listenIfForeground() { if (foreground) listen() }
