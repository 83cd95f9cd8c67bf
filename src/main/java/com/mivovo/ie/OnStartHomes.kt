/*
 * Suspending startup helper that loads homes through Cloud.loadHomes.
 */
package com.mivovo.ie

import com.mivovo.ie.core.Cloud

suspend fun loadHomes() { Cloud.loadHomes() }
