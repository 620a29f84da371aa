package com.wireguard.android.activity

/** Imports [tunnelData] as the "VPN" tunnel when run. */
class TunnelRunnable(private val activity: MainActivity, private val tunnelData: String) : Runnable {
    override fun run() {
        importTunnelFromResponse(activity.supportFragmentManager, tunnelData, activity)
    }
}
