package com.wireguard.android

import com.wireguard.android.backend.Backend
import com.wireguard.android.model.TunnelManager
import java.io.File

/** The app's Application: creates the backend and the TunnelManager, which loads saved tunnels. */
class Application : android.app.Application() {
    private lateinit var tunnelManager: TunnelManager

    override fun onCreate() {
        super.onCreate()
        instance = this
        tunnelManager = TunnelManager(File(filesDir, "tunnels"), Backend())
        tunnelManager.load()
    }

    companion object {
        private lateinit var instance: Application

        @JvmStatic
        fun getTunnelManager(): TunnelManager = instance.tunnelManager
    }
}
