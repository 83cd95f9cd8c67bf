/*
 * Orders invites by their exp values, earliest first, through compareValues.
 */
package com.mivovo.ie.core

private class InviteExpiryComparator : Comparator<Sharing.Invite> {
    override fun compare(o1: Sharing.Invite, o2: Sharing.Invite) = compareValues(o1.exp, o2.exp)
}
