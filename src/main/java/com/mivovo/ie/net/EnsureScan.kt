/*
 * Delegates to Ble.scanLoop and suspends until that call returns.
 */
package com.mivovo.ie.net

private suspend fun ensureScan() { Ble.scanLoop() }
