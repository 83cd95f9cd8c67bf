/*
 * Fetches a home document and notes it when one returns.
 */
package com.mivovo.ie.core

suspend fun refreshHome(id: String) { Cloud.serverGet(id)?.let { Cloud.noteHome(it) } }
