/*
 * Drives one tunnel, the one stored under the key "FREE" in TunnelManager, from a connect and a
 * disconnect button. Connect first asks VpnService for consent when the system needs it, and
 * either the consent result or a direct click leads to setFreeState. setFreeState changes the
 * state and then calls show, which redraws the text and button states from the tunnel as it is
 * after the change. All work runs in lifecycleScope, so it is cancelled with the activity.
 */
package com.wireguard.android.activity

import android.net.VpnService
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.launch

/** The free plan's screen: shows the "FREE" tunnel and connects or disconnects it. */
class FreeVpnActivity : AppCompatActivity() {
    /**
     * Registered as a field initializer so that it exists before the activity starts, as the
     * Activity Result API requires; a refused consent leaves the tunnel as it was.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) setFreeState(Tunnel.State.UP)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_free_vpn)
        findViewById<Button>(R.id.freeConnectBt).setOnClickListener {
            val intent = VpnService.prepare(applicationContext)
            // prepare returns null once consent has been given, so the tunnel goes up without a
            // dialog.
            if (intent != null) consent.launch(intent) else setFreeState(Tunnel.State.UP)
        }
        findViewById<Button>(R.id.freeDisconnectBt).setOnClickListener { setFreeState(Tunnel.State.DOWN) }
        show()
    }

    private fun setFreeState(state: Tunnel.State) {
        lifecycleScope.launch {
            try {
                // A missing "FREE" tunnel makes this a no-op; a backend failure is shown as a
                // toast, and show still runs afterwards.
                Application.getTunnelManager().tunnels.await()["FREE"]?.setStateAsync(state)
            } catch (e: Throwable) {
                Toast.makeText(this@FreeVpnActivity, e.message, Toast.LENGTH_LONG).show()
            }
            show()
        }
    }

    private fun show() {
        lifecycleScope.launch {
            val tunnel = Application.getTunnelManager().tunnels.await()["FREE"]
            val peer = tunnel?.config?.peers?.firstOrNull()
            findViewById<TextView>(R.id.freeTunnelTxt).text = if (tunnel == null) getString(R.string.no_free_tunnel)
            else "${tunnel.name}: ${tunnel.state}\n${tunnel.config?.getInterface()?.getAddresses()?.joinToString()}" +
                "\n${peer?.endpoint?.orElse(null) ?: ""}"
            // With no tunnel, both buttons are disabled, because null equals neither state.
            findViewById<Button>(R.id.freeConnectBt).isEnabled = tunnel?.state == Tunnel.State.DOWN
            findViewById<Button>(R.id.freeDisconnectBt).isEnabled = tunnel?.state == Tunnel.State.UP
        }
    }
}
