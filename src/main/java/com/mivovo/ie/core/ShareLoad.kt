/*
 * Loads the user's shares, silently discarding any thrown error.
 */
package com.mivovo.ie.core

suspend fun loadSharesQuietly() { runCatching { Sharing.loadMyShares() } }
