package com.mivovo.ie.core

import com.mivovo.ie.net.Ie1
import org.json.JSONObject

/**
 * A state frame arrived as JSON text. A readable one is merged, and the unit is then passed
 * to adoptCloud either way.
 */
internal object FrameHandler : (String, Int, String) -> Unit {
    override fun invoke(id: String, gen: Int, json: String) {
        // Text that is not valid JSON is dropped silently, and adoptCloud still runs.
        runCatching { org.json.JSONObject(json) }.getOrNull()?.let { DeviceHub.framed(Ie1.Frame(id, gen, it)) }
        DeviceHub.adoptCloud(id)
    }
}
