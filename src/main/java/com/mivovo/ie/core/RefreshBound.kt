package com.mivovo.ie.core

// Fetch the home document from the server; the result is not used here.
suspend fun refreshBound(id: String) { Cloud.serverGet(id) }
