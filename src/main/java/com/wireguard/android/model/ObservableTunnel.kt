/*
 * Holds a tunnel's name, config and state; the setters are internal, so changes go through
 * TunnelManager, and each async method forwards to the manager with this tunnel as its argument.
 */
package com.wireguard.android.model

import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/** A tunnel of the TunnelManager: its name, saved config and the state the backend reports. */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    override val name: String,
    config: Config?,
    state: Tunnel.State
) : Tunnel {
    var config: Config? = config
        internal set
    var state: Tunnel.State = state
        internal set

    /**
     * Returns the state the backend reports, which is also stored in state.
     */
    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State = manager.setTunnelState(this, state)

    suspend fun setConfigAsync(config: Config): Config = manager.setTunnelConfig(this, config)

    suspend fun deleteAsync() = manager.delete(this)

    suspend fun getStatisticsAsync(): Statistics = manager.getTunnelStatistics(this)
}
