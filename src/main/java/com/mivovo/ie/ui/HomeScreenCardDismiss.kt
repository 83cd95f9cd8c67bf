/*
 * Click handler that calls Cloud.noticeSeen() when a home-screen card is tapped.
 */
package com.mivovo.ie.ui

import com.mivovo.ie.core.Cloud

internal val HomeScreenCardDismiss: () -> Unit = { Cloud.noticeSeen() }
