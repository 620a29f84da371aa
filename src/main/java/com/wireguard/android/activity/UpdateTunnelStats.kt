/*
 * Refreshes the main screen from the tunnel named "VPN". It waits for the tunnel manager's tunnel
 * map, then shows the first peer's endpoint text and that peer's received and sent byte counts. It
 * then switches the connect and disconnect controls by tunnel state. If no tunnel by that name
 * exists, nothing on screen changes.
 */
package com.wireguard.android.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.Application
import com.wireguard.android.util.QuantityFormatter

/**
 * A suspend function: the await below suspends until the tunnel map is available, so callers must
 * invoke it from a coroutine.
 */
suspend fun updateTunnelStats(self: MainActivity) {
    val manager = Application.getTunnelManager()
    val result = manager.tunnels.await()
    val name = "VPN"
    // indexOfKey gives a negative value for an absent name, which skips the whole update.
    if (result.indexOfKey(name) >= 0) {

            val tunnel = result[name]
            val config = tunnel?.config
            val stats = result[name]?.getStatisticsAsync()
            // Only the first peer of the config is used, both for the endpoint text and for the
            // statistics lookup.
            var ip = config?.peers?.get(0)?.endpoint
            // Strip the Optional wrapper and the port from the endpoint text
            var sip = ip.toString().replace("Optional[", "")
            sip = sip.replace(":57000]", "")
            self.findViewById<TextView>(R.id.serverUrlshow).text = sip
            val key = config?.peers?.get(0)?.publicKey
            // Statistics are keyed by peer public key, so this key from the same first peer
            // selects its counters.
            val received = stats?.peerRx(key)
            val sent = stats?.peerTx(key)
            val receivedView = self.findViewById<TextView>(R.id.daraRecieved)
            val sentView = self.findViewById<TextView>(R.id.dataTransfered)
            receivedView?.text = QuantityFormatter.formatBytes2(received!!)
            sentView?.text = QuantityFormatter.formatBytes2(sent!!)
            val state = result[name]!!.state.name

        // State is matched by enum name; any state other than DOWN or UP leaves the controls
        // unchanged.
        if (state == "DOWN") {
            val disconnectButton = self.findViewById<LinearLayout>(R.id.vpnDisconnectbt)
            val connectButton = self.findViewById<LinearLayout>(R.id.vpnConnectbt)
            val bytesLayout = self.findViewById<LinearLayout>(R.id.showbytesTransfered)
            connectButton.visibility = View.VISIBLE
            disconnectButton.visibility = View.GONE
            bytesLayout.visibility = View.INVISIBLE
        }
        if (state == "UP") {
            val disconnectButton = self.findViewById<LinearLayout>(R.id.vpnDisconnectbt)
            val connectButton = self.findViewById<LinearLayout>(R.id.vpnConnectbt)
            val bytesLayout = self.findViewById<LinearLayout>(R.id.showbytesTransfered)
            bytesLayout.visibility = View.VISIBLE
            disconnectButton.visibility = View.VISIBLE
            connectButton.visibility = View.GONE
        }
    }
}
