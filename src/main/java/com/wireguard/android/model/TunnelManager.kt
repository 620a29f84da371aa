package com.wireguard.android.model

import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.ObservableSortedKeyedArrayList
import com.wireguard.config.Config
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Keeps the tunnels, each saved as NAME.conf in [folder] so that they are there again after a
 * restart. [tunnels] completes once the saved ones are loaded. File work runs off the main thread,
 * and the list changes on the caller's thread afterwards.
 */
class TunnelManager(private val folder: File, private val backend: Backend) {
    private val list = ObservableSortedKeyedArrayList<String, ObservableTunnel> { it.name }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val tunnels = CompletableDeferred<ObservableSortedKeyedArrayList<String, ObservableTunnel>>()

    fun load() {
        folder.listFiles { file -> file.name.endsWith(".conf") }?.forEach { file ->
            val text = file.readText()
            val config = if (text.isBlank()) null else Config.parse(text)
            val name = file.name.removeSuffix(".conf")
            list.add(ObservableTunnel(this, name, config, Tunnel.State.DOWN))
        }
        tunnels.complete(list)
    }

    fun create(name: String, config: Config?): Deferred<ObservableTunnel> = scope.async {
        require(list.indexOfKey(name) < 0) { "Tunnel $name already exists" }
        save(name, config)
        ObservableTunnel(this@TunnelManager, name, config, Tunnel.State.DOWN).also { list.add(it) }
    }

    fun delete(name: String): Deferred<Unit> = scope.async { list[name]?.let { delete(it) } }

    suspend fun delete(tunnel: ObservableTunnel) {
        if (tunnel.state == Tunnel.State.UP) setTunnelState(tunnel, Tunnel.State.DOWN)
        withContext(Dispatchers.IO) { File(folder, "${tunnel.name}.conf").delete() }
        list.remove(tunnel)
    }

    suspend fun setTunnelConfig(tunnel: ObservableTunnel, config: Config): Config {
        save(tunnel.name, config)
        tunnel.config = config
        if (tunnel.state == Tunnel.State.UP) backend.setState(tunnel, Tunnel.State.UP, config)
        return config
    }

    /** The backend holds states and statistics in memory, so they are set and read at once. */
    fun setTunnelState(tunnel: ObservableTunnel, state: Tunnel.State): Tunnel.State {
        tunnel.state = backend.setState(tunnel, state, tunnel.config)
        return tunnel.state
    }

    fun getTunnelStatistics(tunnel: ObservableTunnel): Statistics = backend.getStatistics(tunnel)

    private suspend fun save(name: String, config: Config?) = withContext(Dispatchers.IO) {
        folder.mkdirs()
        File(folder, "$name.conf").writeText(config?.toWgQuickString() ?: "")
    }
}
