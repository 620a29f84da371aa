/*
 * Deletes every tunnel, but only when one stored under the key "VPN" exists. Each delete starts
 * asynchronously in the given scope under its own SupervisorJob and is not awaited.
 */
package com.wireguard.android.activity

import com.wireguard.android.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class VpnTunnelsHandler {
    suspend operator fun invoke(scope: CoroutineScope) {
        val tunnels = Application.getTunnelManager().tunnels.await()
        if (tunnels.indexOfKey("VPN") >= 0) {
            val count = tunnels.size
            for (i in 0 until count) {
                // The tunnel is taken by index, so the loop reaches every entry, not only the one
                // keyed "VPN".
                arrayOf(tunnels[i]).map {
                    scope.async(SupervisorJob()) {
                        VpnTunnelDeleteAction(it) .invoke()
                    }
                }
            }
        }
    }
}
