/*
 * Runs a Play Billing session for the life of the activity: the client is built in onCreate with
 * purchasesUpdated as its listener, connected there, and ended in onDestroy. After a successful
 * setup, the owned subscriptions are queried and the answer goes to PermissionAndPurchaseCallback.
 * New purchases instead reach handlePurchase through purchasesUpdated. Every billing answer,
 * whether from setup, details query, flow launch or acknowledgement, is written to the status text
 * as its code and message.
 */
package com.wireguard.android.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import chabi.aatuae.com.maher.vpn.chabi.R
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

/**
 * The buy screen: connects to the store's billing service, hands open purchases to handlePurchase
 * and starts the billing flow for the product it sells. It shows the service's own answer.
 */
class InAppBillingActivity : AppCompatActivity() {
    private lateinit var billingClient: BillingClient
    private lateinit var status: TextView

    /**
     * Only an OK result processes the list; a cancelled or failed purchase only updates the
     * status.
     */
    private val purchasesUpdated = PurchasesUpdatedListener { result, purchases ->
        showResult(result)
        if (result.responseCode == BillingClient.BillingResponseCode.OK) purchases?.forEach { handlePurchase(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app_billing)
        status = findViewById(R.id.billingStatusTxt)
        // With pending purchases enabled, pending ones can arrive here too; handlePurchase skips
        // them until their state becomes PURCHASED.
        billingClient = BillingClient.newBuilder(this).setListener(purchasesUpdated).enablePendingPurchases().build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                showResult(result)
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, PermissionAndPurchaseCallback(this@InAppBillingActivity))
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
        findViewById<Button>(R.id.buyProductBt).setOnClickListener { buy() }
    }

    private fun buy() {
        // launchBillingFlow needs a SkuDetails object, so the single product id from resources is
        // looked up first.
        val params = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS)
            .setSkusList(listOf(getString(R.string.product_id))).build()
        billingClient.querySkuDetailsAsync(params) { result, details ->
            val sku = details?.firstOrNull()
            // An OK code with an empty details list also ends here, and shows that OK result.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || sku == null) {
                showResult(result)
            } else {
                showResult(billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSkuDetails(sku).build()))
            }
        }
    }

    fun handlePurchase(purchase: Purchase) {
        // Each purchase is acknowledged at most once: pending purchases and already acknowledged
        // ones return here unchanged.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED || purchase.isAcknowledged) return
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.acknowledgePurchase(params) { showResult(it) }
    }

    private fun showResult(result: BillingResult) {
        // Billing callbacks may run off the main thread, so the view is updated through
        // runOnUiThread.
        runOnUiThread { status.text = "${result.responseCode}: ${result.debugMessage}" }
    }

    override fun onDestroy() {
        // Closes the service connection opened in onCreate.
        billingClient.endConnection()
        super.onDestroy()
    }
}
