/*
 * Imports tunnel configuration text under the name "VPN", the same name checkTunnelState looks up,
 * and reports results through a snackbar handler.
 */
package com.wireguard.android.activity

import androidx.fragment.app.FragmentManager
import com.wireguard.android.util.TunnelImporter

fun importTunnelFromResponse(fragmentManager: FragmentManager, tunnelData: String, activity: MainActivity) {
    TunnelImporter.importTunnel(
        fragmentManager,
        tunnelData,
        "VPN", SnackbarMessageHandler(activity)
    )
}
