/*
 * Deletes every tunnel known to the tunnel manager, then sends the user to Login. Each delete is
 * started asynchronously in the caller's scope. Its result is never awaited.
 */
package com.wireguard.android.activity

import android.content.Intent
import com.wireguard.android.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class ExpiredTunnelsHandler(private val activity: MainActivity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val tunnels = Application.getTunnelManager().tunnels.await()
        val count = tunnels.size
        // If there are no tunnels, the loop body never runs, so no snackbar appears and no
        // navigation happens.
        for (i in 0 until count) {
            arrayOf(tunnels[i]).map {
                // Giving each delete its own SupervisorJob detaches it from the scope's job. A
                // failing delete therefore does not cancel that scope.
                scope.async(SupervisorJob()) {
                    ExpiredTunnelDeleteAction(it) .invoke()
                }
            }
            activity.showSnackbar("This account has been expired and Deleted")
            val changeActivityIntent = Intent(activity, Login::class.java)
            activity.startActivity(changeActivityIntent)
            activity.finish()
        }
    }
}
