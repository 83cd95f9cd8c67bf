/*
 * Suspending startup helper that loads automations through Automations.load.
 */
package com.mivovo.ie

import com.mivovo.ie.core.Automations

suspend fun loadAutomations() { Automations.load() }
