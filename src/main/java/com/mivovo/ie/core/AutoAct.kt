package com.mivovo.ie.core

/**
 * One automation's action: a scene to run, or a device to set.
 */
data class AutoAct(
    val deviceId: String? = null,
    val key: String = "power",
    val value: String = "1",
    val sceneId: String? = null,
)
