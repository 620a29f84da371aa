/*
 * Reads the selected tunnel once, when the view is created, into a name field and a config field.
 * Save parses the config text first, then either updates that tunnel through setConfigAsync or
 * asks TunnelManager.create for a new one. The work runs in the fragment's lifecycleScope.
 */
package com.wireguard.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.Application
import com.wireguard.android.activity.BaseActivity
import com.wireguard.config.Config
import kotlinx.coroutines.launch

/**
 * Edits the selected tunnel's wg-quick text and saves it; with no tunnel selected, saving creates a
 * tunnel under the typed name. A text that does not parse shows its error and changes nothing.
 */
class TunnelEditorFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tunnel_editor, container, false)
        val nameText = view.findViewById<EditText>(R.id.tunnelNameEt)
        val configText = view.findViewById<EditText>(R.id.tunnelConfigEt)
        val error = view.findViewById<TextView>(R.id.tunnelEditorErrorTxt)
        val tunnel = (activity as? BaseActivity)?.selectedTunnel
        if (tunnel != null) {
            nameText.setText(tunnel.name)
            // The name is both the list key and the NAME.conf file name, so it cannot be edited
            // for an existing tunnel.
            nameText.isEnabled = false
            configText.setText(tunnel.config?.toWgQuickString() ?: "")
        }
        view.findViewById<View>(R.id.tunnelSaveBt).setOnClickListener {
            lifecycleScope.launch {
                try {
                    val config = Config.parse(configText.text.toString())
                    if (tunnel != null) tunnel.setConfigAsync(config)
                    else Application.getTunnelManager().create(nameText.text.toString(), config).await()
                    error.text = ""
                    Toast.makeText(requireContext(), R.string.saved, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    error.text = e.message
                }
            }
        }
        return view
    }
}
