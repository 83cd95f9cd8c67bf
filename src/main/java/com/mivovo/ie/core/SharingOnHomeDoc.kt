/*
 * Refreshes the invite list and, with no runCatching here, lets failures reach the caller.
 */
package com.mivovo.ie.core

suspend fun refreshInviteList() {
    Sharing.refreshInvites()
}
