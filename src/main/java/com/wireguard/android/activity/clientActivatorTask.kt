/*
 * Once the tunnel list has loaded, it swaps the connect/disconnect layout for the activator
 * layout, but only if a tunnel keyed "VPN" exists.
 */
package com.wireguard.android.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.wireguard.android.Application

suspend fun clientActivatorTask(connect_disconnect_layout: LinearLayout?, activator_layout: RelativeLayout?) {
    val tunnelManager = Application.getTunnelManager()
    val tunnels = tunnelManager.tunnels.await()
    if (tunnels.indexOfKey("VPN") >= 0) {

        // INVISIBLE keeps the layout's space, so the screen does not reflow.
        connect_disconnect_layout!!.visibility = View.INVISIBLE;

        activator_layout!!.visibility = View.VISIBLE;
    }
}
