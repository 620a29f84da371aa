/*
 * Brings up the tunnel stored under the key "VPN", if the tunnel manager has one. Any throwable
 * from the state change becomes a "Network Problem" snackbar.
 */
package com.wireguard.android.activity

import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel

class MainActivityLauncherAction(private val activity: MainActivity) {
    suspend operator fun invoke() {
        val tunnels = Application.getTunnelManager().tunnels.await()
        // indexOfKey returns a negative value when the key is absent.
        if (tunnels.indexOfKey("VPN") >= 0) {
            try {
                val tunnel = tunnels["VPN"] ?: return
                tunnel.setStateAsync(Tunnel.State.UP)
            } catch (th: Throwable) {
                activity.showSnackbar("Network Problem")
            }
        }
    }
}
