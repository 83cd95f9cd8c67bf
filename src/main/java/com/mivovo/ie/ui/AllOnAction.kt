/*
 * Stateless zero-argument action object that calls Scenes.allOn when invoked.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Scenes

internal object AllOnAction : () -> Unit { override fun invoke() = Scenes.allOn() }
