/*
 * Receives activity results and billing purchase queries for one of four owners. Each public
 * constructor stores its owner with a fixed numeric id, and that id decides how target is cast
 * when a result comes back.
 */
package com.wireguard.android.activity

import android.app.Activity
import android.net.VpnService
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.util.DownloadsFileSaver
import kotlinx.coroutines.launch

/**
 * Ids: 0 for MainActivity, 2 for InAppBillingActivity, 3 for TvMainActivity, 4 for
 * DownloadsFileSaver.
 */
class PermissionAndPurchaseCallback private constructor(
    private val id: Int,
    private val target: Any) :
    ActivityResultCallback<Any?>,PurchasesResponseListener {

    constructor(activity: MainActivity) : this(0,activity)

    constructor(tvActivity : TvMainActivity) : this (3,tvActivity)

    constructor(billingActivity : InAppBillingActivity) : this(2,billingActivity)

    constructor(fileSaver: DownloadsFileSaver) : this(4,fileSaver)

    override fun onActivityResult(result: Any?) {
        when (id) {
                0 -> {
                    val activity = target as MainActivity
                    VpnService.prepare(activity.applicationContext)
                    // The VPN permission result arrives as an ActivityResult; the tunnel is
                    // started only on RESULT_OK.
                    if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
                        // VPN permission granted: bring the tunnel up
                        activity.lifecycleScope.launch {
                            Application.getTunnelManager().tunnels.await()["VPN"]?.setStateAsync(Tunnel.State.UP)
                        }
                    }
                }
            3 -> {
                val activity = target as TvMainActivity
                val pendingNavigation = activity.pendingNavigation
                // Here the result is a Boolean grant flag; navigation happens only if it is true
                // and a destination was waiting.
                if (result as Boolean && pendingNavigation != null) {
                    activity.navigateTo(pendingNavigation)
                }
                // Cleared whether or not access was granted, so a denied request drops the pending
                // destination.
                activity.pendingNavigation = null
            }
        else -> (target as DownloadsFileSaver).futureGrant.complete(result as Boolean)
        }
    }

    /**
     * Casts target to InAppBillingActivity, so this listener must be built with the billing
     * constructor.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, list: MutableList<Purchase>) {
        val billingActivity = target as InAppBillingActivity
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in list) {
                // Only unacknowledged purchases are passed on; a non-OK response skips the list
                // entirely.
                if (purchase.isAcknowledged == false){
                    billingActivity.handlePurchase(purchase)
                }
            }
        }
    }

}
