package com.mivovo.ie.core

import org.json.JSONObject

// Forwards incoming notices to the cloud.
internal val noticeListener: (String, JSONObject) -> Unit = { topic, notice -> Cloud.onNotice(topic, notice) }
