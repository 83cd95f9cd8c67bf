/*
 * Switch callback: sends "1" for true and "0" for false under the capability's key.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Capability

internal class GenericBoolChange(
    private val send: (String, String) -> Unit,
    private val capability: Capability,
) : (Boolean) -> Unit { override fun invoke(v: Boolean) { send(capability.key, if (v) "1" else "0") } }
