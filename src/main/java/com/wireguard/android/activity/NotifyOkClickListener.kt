/*
 * Click handler for a dialog's OK button. Id 0 logs out: it brings the tunnel keyed "VPN" down,
 * shows "Logged Out", opens Login and closes this activity. Any other id only closes the activity.
 */
package com.wireguard.android.activity

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.launch

class NotifyOkClickListener(
    private val activity: MainActivity,
    private val id: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (id) {
            0 -> {
                // Log out: bring the tunnel down and return to the login screen
                activity.lifecycleScope.launch {
                    Application.getTunnelManager().tunnels.await()["VPN"]?.setStateAsync(Tunnel.State.DOWN)
                }
                activity.showSnackbar("Logged Out")
                activity.startActivity(Intent(activity, Login::class.java))
                activity.finish()
            }
            else -> activity.finish()
        }
    }
}
