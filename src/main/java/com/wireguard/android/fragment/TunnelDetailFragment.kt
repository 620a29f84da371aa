/*
 * Fills its layout's single TextView once, when the view is created, from BaseActivity's selected
 * tunnel; a later change of tunnel or state shows only when the view is created again.
 */
package com.wireguard.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.activity.BaseActivity

/** Shows the selected tunnel: its name, state, addresses and first peer's endpoint. */
class TunnelDetailFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tunnel_detail, container, false) as TextView
        // Outside a BaseActivity, or with no tunnel selected, the view keeps its layout text.
        val tunnel = (activity as? BaseActivity)?.selectedTunnel
        if (tunnel != null) {
            val config = tunnel.config
            view.text = "${tunnel.name} (${tunnel.state})\n${config?.getInterface()?.getAddresses()?.joinToString() ?: ""}" +
                "\n${config?.peers?.firstOrNull()?.endpoint?.orElse(null) ?: ""}"
        }
        return view
    }
}
