/*
 * Reverses clientActivatorTask once the tunnel list has loaded. If a tunnel keyed "VPN" exists, it
 * hides the activator layout and the progress bar and shows the connect/disconnect layout again.
 */
package com.wireguard.android.activity

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.wireguard.android.Application

suspend fun showActivatorResult(activator_layout: RelativeLayout, activity: MainActivity, connect_disconnect_layout: LinearLayout?) {
    val tunnelManager = Application.getTunnelManager()
    val tunnels = tunnelManager.tunnels.await()
    if (tunnels.indexOfKey("VPN") >= 0) {

        activator_layout.visibility = View.GONE;
        // Uses ?. here, so a null progress bar is skipped, while a null connect_disconnect_layout
        // below throws.
        activity.progressBar?.visibility = View.GONE;

        connect_disconnect_layout!!.visibility = View.VISIBLE;
    }
}
