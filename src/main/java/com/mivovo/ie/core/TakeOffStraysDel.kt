/*
 * Builds a del command from the id of the given AccInfo, ignoring the argument.
 */
package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1

private class TakeOffStraysDel(private val a: Ie1.AccInfo) : (String) -> String {
    override fun invoke(it: String) = "del:${a.id}"
}
