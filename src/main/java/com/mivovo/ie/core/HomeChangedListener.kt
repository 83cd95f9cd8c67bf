package com.mivovo.ie.core

// Forwards home store changes to the cloud.
internal val homeChangedListener = { data: HomeStore.Data -> Cloud.homeChanged(data) }
