/*
 * Zero-argument action that hands its constructor scene to Scenes.run on each invoke.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Scene
import com.mivovo.ie.core.Scenes

internal class RunSceneAction(private val sc: Scene) : () -> Unit {
    override fun invoke() = Scenes.run(sc)
}
