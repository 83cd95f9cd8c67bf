package com.mivovo.ie.core

/** A scene = a named set of actions on devices. */
data class Scene(
    val id: String,
    val name: String,
    val icon: String,
    val tint: Int,
    val actions: List<SceneAction>
)
