/*
 * Starts one deletion per tunnel in the given scope and returns without waiting for them, so run
 * must be called from a coroutine.
 */
package com.wireguard.android.activity

import com.wireguard.android.Application
import com.wireguard.android.model.ObservableTunnel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class DeleteAllTunnelsAction(private val scope: CoroutineScope) {
    suspend fun run() {
        val tunnelManager = Application.getTunnelManager()
        // listOf wraps the whole snapshot as a single element, so the loop below runs once.
        val tunnels = listOf(tunnelManager.tunnels.await().toList())
        for (setOfTunnels in tunnels) {
            setOfTunnels.map { tunnel: ObservableTunnel ->
                scope.async(SupervisorJob()) {
                    tunnel.deleteAsync()
                }
            }
        }
    }

}
