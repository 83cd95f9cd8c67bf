package com.mivovo.ie.core

/** One scene action on the saved device [deviceId]: set [key] to [value]. */
data class SceneAction(val deviceId: String, val key: String, val value: String, val what: String)
