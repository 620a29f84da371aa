/*
 * Asks the tunnel keyed "VPN" to go down and shows "Network Problem" on any throwable. Unlike
 * activateTunnel, it leaves the progress bar alone.
 */
package com.wireguard.android.activity

import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.ObservableSortedKeyedArrayList
import com.wireguard.android.model.ObservableTunnel

suspend fun deactivateTunnel(tunnels: ObservableSortedKeyedArrayList<String, ObservableTunnel>, activity: MainActivity) {
    try {
        tunnels["VPN"]?.setStateAsync(Tunnel.State.DOWN)
    } catch (ex: Throwable) {
        activity.showSnackbar("Network Problem")
    }
}
