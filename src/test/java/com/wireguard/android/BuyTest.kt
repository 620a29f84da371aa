/*
 * Robolectric tests for the buy screen and for PermissionAndPurchaseCallback. That callback
 * handles billing query answers, permission answers and the VPN consent result. Permission dialogs
 * are answered by calling onRequestPermissionsResult directly, and purchases are built from their
 * JSON form. The buy screen's status text shows the billing response codes, so the tests compare
 * that text to tell which answers the callback acted on.
 */
package com.wireguard.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import chabi.aatuae.com.maher.vpn.chabi.R
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.wireguard.android.activity.InAppBillingActivity
import com.wireguard.android.activity.Login
import com.wireguard.android.activity.MainActivity
import com.wireguard.android.activity.PermissionAndPurchaseCallback
import com.wireguard.android.activity.TvMainActivity
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.util.DownloadsFileSaver
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The buy screen and the shared result callbacks (jobs 12 and 18). */
class BuyTest : AppTestBase() {
    /**
     * Only the acknowledged flag differs between the purchases these tests use.
     */
    private fun purchase(acknowledged: Boolean) = Purchase(
        """{"orderId":"GPA.1","packageName":"chabi.aatuae.com.maher.vpn.chabi","productId":"vpn_subscription",""" +
            """"purchaseTime":1,"purchaseState":0,"purchaseToken":"token-1","acknowledged":$acknowledged}""", "signature"
    )

    /** Answers the screen's last permission request as a phone's dialog would. */
    private fun answerPermission(activity: Activity, granted: Boolean) {
        // Robolectric records the last requestPermissions call, including its request code and
        // permission names.
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Gives a single result, so this helper fits only requests that ask for one permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun buyEntryPointsOpenBuyScreen() {
        addTunnel("VPN")
        val main = start(MainActivity::class.java).also { it.threading("stop") }
        main.openBuyActivity(View(main))
        assertEquals(InAppBillingActivity::class.java.name, nextStarted(main))
        main.goToInAppPurchase(View(main))
        assertEquals(InAppBillingActivity::class.java.name, nextStarted(main))
        // Unlike openBuyActivity, goToInAppPurchase also finishes the main screen.
        assertTrue(main.isFinishing)
        val login = start(Login::class.java)
        // Drops any screen Login may have started on launch, so the next check sees only the buy
        // screen.
        nextStarted(login)
        login.openBuyActivity(View(login))
        assertEquals(InAppBillingActivity::class.java.name, nextStarted(login))
    }

    @Test
    fun buyScreenStaysUnpaidAndHandsOnlyOpenPurchasesOn() {
        val screen = start(InAppBillingActivity::class.java)
        val status = screen.findViewById<TextView>(R.id.billingStatusTxt)
        // Waits for the billing setup answer; in this environment it reports BILLING_UNAVAILABLE.
        waitUntil { status.text.startsWith("${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE}:") }
        screen.findViewById<View>(R.id.buyProductBt).performClick()
        // The status after the buy click is kept, since the callback's later write is expected to
        // match it.
        waitUntil { !status.text.startsWith("${BillingClient.BillingResponseCode.BILLING_UNAVAILABLE}:") }
        val afterBuy = status.text.toString()

        val listener = PermissionAndPurchaseCallback(screen)
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // The status is cleared so that any write by the callback can be seen.
        status.text = ""
        // Neither an already acknowledged purchase nor a non-OK answer may change the status.
        listener.onQueryPurchasesResponse(ok, mutableListOf(purchase(acknowledged = true)))
        val error = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR).build()
        listener.onQueryPurchasesResponse(error, mutableListOf(purchase(acknowledged = false)))
        // Runs posted work so that any write would have landed before the check.
        shadowOf(screen.mainLooper).idle()
        assertEquals("", status.text)
        // An OK answer with an unacknowledged purchase is acted on, and it ends with the same
        // status text the buy click gave.
        listener.onQueryPurchasesResponse(ok, mutableListOf(purchase(acknowledged = false)))
        waitUntil { status.text == afterBuy }
    }

    @Test
    fun folderWaitsForReadPermission() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        // Puts a config file in Downloads for the TV screen to list once reading is allowed.
        File(downloads, "tunnel.conf").writeText(CONFIG)
        val refused = start(TvMainActivity::class.java)
        // Until the read permission is answered, the Downloads folder is held as the pending
        // navigation.
        assertEquals(downloads, refused.pendingNavigation)
        answerPermission(refused, false)
        // A refusal clears the pending folder without opening it.
        assertEquals(null, refused.pendingNavigation)
        val granted = start(TvMainActivity::class.java)
        answerPermission(granted, true)
        assertEquals(null, granted.pendingNavigation)
        // After a grant, the first content view is a TextView showing the file's name.
        assertEquals("tunnel.conf", (granted.window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup)
            .getChildAt(0).let { (it as TextView).text })
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun writePermissionAnswerCompletesFutureGrant() {
        // The saver is built between create and start, because activity-result launchers must be
        // registered before the activity starts.
        val controller = Robolectric.buildActivity(Login::class.java).create()
        val activity = controller.get()
        val saver = DownloadsFileSaver(activity)
        controller.start().resume()
        saver.writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        answerPermission(activity, true)
        // getCompleted throws if the deferred is not complete, so this also proves the answer
        // arrived before this line.
        assertEquals(true, saver.futureGrant.getCompleted())
    }

    @Test
    fun consentAnswerBringsVpnUp() {
        val vpn = addTunnel("VPN")
        val main = start(MainActivity::class.java).also { it.threading("stop") }
        // The cancelled consent must not start anything; only the OK result brings the tunnel up.
        PermissionAndPurchaseCallback(main).onActivityResult(ActivityResult(Activity.RESULT_CANCELED, null))
        PermissionAndPurchaseCallback(main).onActivityResult(ActivityResult(Activity.RESULT_OK, null))
        waitUntil { vpn.state == Tunnel.State.UP }
    }
}
