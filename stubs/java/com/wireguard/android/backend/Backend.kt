/*
 * Stand-in for the WireGuard tunnel library's backend, which no registry serves, and for the VPN
 * device it drives: it keeps each tunnel's state and statistics, and opens no real tunnel.
 */
package com.wireguard.android.backend

import com.wireguard.config.Config

class Backend {
    private val running = HashMap<String, Config>()
    private val statistics = HashMap<String, Statistics>()

    fun getState(tunnel: Tunnel): Tunnel.State = Tunnel.State.of(tunnel.name in running)

    fun getStatistics(tunnel: Tunnel): Statistics = statistics.getOrPut(tunnel.name) { Statistics() }

    /** Brings a tunnel up with its config or down; TOGGLE flips it. Up without a config fails. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val wanted = if (state == Tunnel.State.TOGGLE) Tunnel.State.of(tunnel.name !in running) else state
        if (wanted == Tunnel.State.UP) {
            requireNotNull(config) { "Tunnel ${tunnel.name} has no configuration" }
            running[tunnel.name] = config
        } else {
            running.remove(tunnel.name)
        }
        return getState(tunnel)
    }
}
