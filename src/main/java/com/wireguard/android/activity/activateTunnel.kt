/*
 * Asks the tunnel keyed "VPN" to come up and shows "Network Problem" if that throws. It then hides
 * the progress bar after either outcome; a missing tunnel starts nothing.
 */
package com.wireguard.android.activity

import android.view.View
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.databinding.ObservableSortedKeyedArrayList
import com.wireguard.android.model.ObservableTunnel

suspend fun activateTunnel(tunnels: ObservableSortedKeyedArrayList<String, ObservableTunnel>, activity: MainActivity) {
    try {
        tunnels["VPN"]?.setStateAsync(Tunnel.State.UP)
    } catch (ex: Throwable) {
        activity.showSnackbar("Network Problem")
    }
    activity.progressBar!!.visibility = View.GONE;
}
