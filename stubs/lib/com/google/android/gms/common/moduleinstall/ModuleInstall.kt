// Stand-in for Play services' ModuleInstall (com.google.android.gms.common.moduleinstall), which
// needs Google Play services and no registry serves. Only the members the app calls
// (pair/StickerScanner): every module counts as installed already.
package com.google.android.gms.common.moduleinstall

import android.content.Context
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ModuleInstall {
    @JvmStatic fun getClient(ctx: Context): ModuleInstallClient = object : ModuleInstallClient {
        override fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse> =
            Tasks.forResult(ModuleInstallResponse())
    }
}

interface ModuleInstallClient {
    fun installModules(request: ModuleInstallRequest): Task<ModuleInstallResponse>
}

class ModuleInstallResponse

class ModuleInstallRequest private constructor(val apis: List<OptionalModuleApi>) {
    class Builder {
        private val apis = ArrayList<OptionalModuleApi>()
        fun addApi(api: OptionalModuleApi) = apply { apis += api }
        fun build() = ModuleInstallRequest(apis)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}
