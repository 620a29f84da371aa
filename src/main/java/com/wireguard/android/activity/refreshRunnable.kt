package com.wireguard.android.activity

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** One tick of the refresh loop: updates the tunnel statistics on screen. */
fun refreshRunnable(activity: MainActivity): Runnable = Runnable {
    activity.lifecycleScope.launch { updateTunnelStats(activity) }
}
