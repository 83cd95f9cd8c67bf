package com.mivovo.ie.ui

import com.mivovo.ie.core.AutoAct
import com.mivovo.ie.core.HomeStore

/**
 * Prefers the name, then the raw id; an id with no matching device reads "a device".
 */
private fun devName(id: String?): String =
    HomeStore.data.value.devices.firstOrNull { it.id == id }?.let { it.name.ifEmpty { it.id } } ?: "a device"

/** Describes the actions: running a scene by name, or a device's power or key/value change. */
internal fun thenText(acts: List<AutoAct>): String = acts.joinToString { actLabel(it) }

/** One action in words: running a scene, or a device's power or key/value change. */
internal fun actLabel(t: AutoAct): String =
    if (t.sceneId != null) {
        val name = HomeStore.data.value.scenes.firstOrNull { it.id == t.sceneId }?.name ?: "a scene"
        "run $name"
    } else {
        // For power, only "1" reads as on.
        devName(t.deviceId) + " " + (if (t.key == "power") (if (t.value == "1") "on" else "off") else t.key + " " + t.value)
    }
