// Stand-in for Play services' OptionalModuleApi (com.google.android.gms.common.api), which no
// registry serves apart from Play services itself. Only what the app needs: a module that
// ModuleInstall can be asked for.
package com.google.android.gms.common.api

interface OptionalModuleApi
