package com.mivovo.ie.core

import com.mivovo.ie.core.Cloud.scope
import com.mivovo.ie.core.Cloud.upload
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Wait, then start the upload as its own coroutine.
fun schedule(after: Long) { scope.launch { delay(after); scope.launch { upload() } } }
