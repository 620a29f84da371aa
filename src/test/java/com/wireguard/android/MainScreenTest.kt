/*
 * Robolectric tests for MainActivity's reaction to client status answers. Every test starts
 * activated: a stored client ID and code, a VPN tunnel, and an Active status waiting on
 * client_status. Most tests pass status bodies straight to ClientCallback.onResponse, so the
 * screen reacts without a network round trip. They then check views, dialogs, preferences and the
 * requests the server recorded. Replacing tunnels removes them all first and imports the new one
 * after a delay, so those tests move the clock on between the two.
 */
package com.wireguard.android

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.activity.ClientCallback
import com.wireguard.android.activity.InAppBillingActivity
import com.wireguard.android.activity.Login
import com.wireguard.android.activity.MainActivity
import com.wireguard.android.activity.SimpleApi
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/** The main screen: start, client status rules, server choice, activator and menu (jobs 5, 6, 7, 10). */
class MainScreenTest : AppTestBase() {
    /**
     * Two servers whose names fill the spinner; Frankfurt has ID 1 and London ID 2.
     */
    private val servers = """[{"wireguardserverID":1,"WG_ServerName":"Frankfurt"},{"wireguardserverID":2,"WG_ServerName":"London"}]"""
    /**
     * A Retrofit call object used only as the first argument of onResponse; no test here executes
     * it.
     */
    private val call = Retrofit.Builder().baseUrl("https://vpn-api.example/").addConverterFactory(ScalarsConverterFactory.create())
        .build().create(SimpleApi::class.java).server

    /**
     * Builds a one-element array holding every status field. The defaults describe an active
     * client with nothing to do, and changes override fields by key. For example,
     * status("checkAppVer" to 2) changes only the version check.
     */
    private fun status(vararg changes: Pair<String, Any>): String {
        val item = JSONObject().put("notificationNo", 0).put("reCreateTunnel", 0).put("response", "")
            .put("expiry", "2027-01-31").put("tunnelData", "").put("status", "Active").put("serviceDownNotify", "no")
            .put("showNotification", "no").put("notificationMsg", "").put("checkAppVer", 1)
        changes.forEach { item.put(it.first, it.second) }
        return JSONArray().put(item).toString()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Delivers a body as a successful response, so a body that is not JSON exercises the
     * parse-error path.
     */
    private fun MainActivity.status(body: String?) = ClientCallback(this).onResponse(call, Response.success(body))
    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.textView2)?.text?.toString()
    private fun dialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<Button>(id)

    @Before
    fun activated() {
        // apply updates the in-memory preferences at once, so the screen sees these values as it
        // starts.
        prefs.edit().putString("clientID", "42").putString("ActivationCode", "ABC").apply()
        addTunnel("VPN")
        serve("client_status" to status())
    }

    /** The main screen once the status that its start asks for has come back. */
    private fun main(): MainActivity = start(MainActivity::class.java).also {
        it.threading("stop")
        // The expiry text is filled only once the status answer has arrived.
        waitUntil { it.text(R.id.showexpiry).isNotEmpty() }
    }

    @Test
    fun startShowsClientAsksStatusAndFillsServers() {
        // The stored server name decides which spinner item ends up selected.
        prefs.edit().putString("selectedServerName", "London").apply()
        serve("client_status" to status("expiry" to "2027-02-28"), "servers" to servers)
        val main = main()
        assertEquals(listOf("version 1.0", "42", "ABC"), listOf(R.id.appVersion, R.id.showClientID_tv, R.id.showActCode_tv).map { main.text(it) })
        val spinner = main.findViewById<Spinner>(R.id.spinner)
        waitUntil { spinner.adapter?.count == 2 && main.text(R.id.showexpiry) == "2027-02-28" }
        assertEquals("London", spinner.selectedItem)
        val asked = requests.first { it["call"] == "client_status" }
        // The status request carries the stored client and code, version code 1, and the
        // ANDROID_ID set in setUpHost.
        assertEquals(listOf("42", "1", "ABC", "device-1"), listOf("clientID", "versionCode", "ActivationCode", "deviceID").map { asked[it] })
    }

    @Test
    fun activatorRunsWhenAskedAndBringsControlsBack() {
        // A stored runActivator of yes makes the screen call client_activator as it starts.
        prefs.edit().putString("runActivator", "yes").apply()
        serve("client_activator" to "[]")
        // Built directly rather than through start, so that the test can destroy it and check
        // running.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        waitUntil { requests.any { it["call"] == "client_activator" } }
        // Once the activator answers, the flag drops to no and the connect button is shown again.
        waitUntil { prefs.getString("runActivator", "") == "no" && main.shown(R.id.connectDisconnectBt) }
        assertEquals(View.GONE, main.findViewById<View>(R.id.activatorLayout).visibility)
        assertTrue(main.running)
        screen.destroy()
        // Destroying the screen clears running.
        assertFalse(main.running)
    }

    @Test
    fun expiredShowsBuyAndActiveAfterExpiredRunsActivator() {
        val main = main()
        // Expired shows the buy button and the expired text, hides the connect tab, and still
        // shows the expiry date.
        main.status(status("status" to "Expired", "expiry" to "2026-12-01"))
        assertEquals("2026-12-01", main.text(R.id.showexpiry))
        assertTrue(main.shown(R.id.showInAppBuyBt) && main.shown(R.id.expiredTxt))
        assertFalse(main.shown(R.id.connectTabBt) || main.shown(R.id.connectTabTxt))
        // An Active status after an Expired one sets runActivator to yes, stores the status and
        // calls client_activator.
        main.status(status())
        assertEquals("yes", prefs.getString("runActivator", null))
        assertEquals("Active", prefs.getString("expiryStatus", null))
        waitUntil { requests.any { it["call"] == "client_activator" } }
    }

    @Test
    fun newerAppVersionOffersUpdateAndDownload() {
        val main = main()
        // A checkAppVer above the version code the app sends (1) opens the update dialog.
        main.status(status("checkAppVer" to 2))
        assertEquals("New Update Available", dialogText())
        // OK opens the store page and Cancel opens the download link; each is read off the
        // started-activity queue in turn.
        dialogButton(R.id.btnOk).performClick()
        assertEquals("market://details?id=chabi.aatuae.com.maher.vpn.chabi", shadowOf(main).nextStartedActivity.dataString)
        dialogButton(R.id.btnCancel).performClick()
        assertEquals("https://backend.example/client/app.apk", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun newNotificationShowsOnceAndServiceDownClosesApp() {
        val main = main()
        // Stored number 2, so a status carrying number 3 counts as new and is shown.
        prefs.edit().putInt("notificationNo", 2).apply()
        main.status(status("showNotification" to "yes", "notificationNo" to 3, "notificationMsg" to "News"))
        assertEquals("News", dialogText())
        dialogButton(R.id.btnOk).performClick()
        // Closing the dialog stores 3, so a plain notification with that number would not show
        // again.
        assertEquals(3, prefs.getInt("notificationNo", 0))
        assertEquals(null, dialogText())
        // With serviceDownNotify set to yes, the message shows even though number 3 is already
        // stored, and OK closes the app.
        main.status(status("showNotification" to "yes", "notificationNo" to 3, "serviceDownNotify" to "yes", "notificationMsg" to "Down"))
        assertEquals("Down", dialogText())
        dialogButton(R.id.btnOk).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun higherRecreateCounterReplacesTunnels() {
        // Stored counter 1 and answer 2: the higher counter removes every tunnel, FREE included,
        // and rebuilds VPN from tunnelData.
        prefs.edit().putInt("reCreateTunnel", 1).apply()
        addTunnel("FREE")
        val main = main()
        main.status(status("reCreateTunnel" to 2, "tunnelData" to CONFIG.replace("10.8.0.7", "10.8.0.30")))
        waitUntil { tunnels.isEmpty() }
        // The rebuilt tunnel is imported after a delay, so the clock moves on 2000 ms.
        advance(2000)
        waitUntil { tunnels["VPN"]?.config?.getInterface()?.getAddresses()?.toString() == "[10.8.0.30/32]" }
        // The new counter is saved, so the same answer will not recreate the tunnels again.
        assertEquals(2, prefs.getInt("reCreateTunnel", 0))
    }

    @Test
    fun deleteCommandRemovesTunnelsAndBadBodyShowsError() {
        val main = main()
        // A body that is not JSON shows the JSONException text in a snackbar.
        main.status("not json")
        waitUntil { snackbar(main)?.startsWith("org.json.JSONException") == true }
        // DeleteTunnel removes every tunnel and sends the user to Login.
        main.status(status("response" to "DeleteTunnel"))
        waitUntil { tunnels.isEmpty() }
        assertEquals(Login::class.java.name, nextStarted(main))
    }

    @Test
    fun serverPickImportsItsTunnelAndFailureShowsMessage() {
        prefs.edit().putString("isServerSelected", "yes").putInt("seletectedServerID", 1).putString("selectedServerName", "Frankfurt").apply()
        // The selected_server answer carries tunnel data with Address 10.8.0.40.
        serve("client_status" to status(), "servers" to servers, "selected_server" to JSONArray().put(JSONObject().put("tunnelData", CONFIG.replace("10.8.0.7", "10.8.0.40")).put("response", "ok")).toString())
        val main = main()
        val spinner = main.findViewById<Spinner>(R.id.spinner)
        waitUntil { spinner.adapter?.count == 2 }
        // Robolectric's spinner tells its listener of no selected view; a phone's tells of the one shown.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, View(main), 1, 1)
        waitUntil { requests.any { it["call"] == "selected_server" } }
        // The request sends the client ID and the picked server's ID.
        assertEquals(listOf("42", "2"), requests.last().let { listOf(it["clientID"], it["serverID"]) })
        waitUntil { tunnels.isEmpty() }
        // 2100 ms moves the clock past the delay before the new tunnel is imported.
        advance(2100)
        waitUntil { tunnels["VPN"]?.config?.getInterface()?.getAddresses()?.toString() == "[10.8.0.40/32]" && main.shown(R.id.connectDisconnectBt) }
        // The picked ID is stored once the import is done.
        assertEquals(2, prefs.getInt("seletectedServerID", 0))
        main.threading("stop")

        // A 500 answer shows Server Error and brings the connect button back.
        serve("selected_server" to "500")
        main.setSelectedServer(1)
        waitUntil { snackbar(main) == "Server Error" && main.shown(R.id.connectDisconnectBt) }
        main.threading("stop")

        // An empty array is reported as array not correct, and the screen's loops keep running.
        serve("selected_server" to "[]")
        main.setSelectedServer(1)
        waitUntil { snackbar(main) == "array not correct" && main.shown(R.id.connectDisconnectBt) && main.running }
        main.threading("stop")
    }

    @Test
    fun menuLogsOutOrStaysAndOpensPaymentAndHelp() {
        val main = main()
        shadowOf(main).clickMenuItem(R.id.manuPayment)
        assertEquals(InAppBillingActivity::class.java.name, nextStarted(main))
        shadowOf(main).clickMenuItem(R.id.whatsapp_help)
        // Robolectric has no WhatsApp installed, so the help item shows this toast.
        assertEquals("WhatsApp is not installed in your phone", toast())
        shadowOf(main).clickMenuItem(R.id.delete_tunnel)
        assertEquals("Are you sure you want to logout?", dialogText())
        assertEquals("NO", dialogButton(R.id.btnCancel).text)
        // NO closes the dialog and logs nothing out.
        dialogButton(R.id.btnCancel).performClick()
        assertEquals(null, dialogText())
        shadowOf(main).clickMenuItem(R.id.delete_tunnel)
        dialogButton(R.id.btnOk).performClick()
        // Logout removes the stored client at once, and the tunnels are removed afterwards.
        assertFalse(prefs.contains("clientID"))
        waitUntil { tunnels.isEmpty() }
        advance(2000)
        // Login starts somewhere between 2 and 3.5 s after the tunnels are gone.
        assertEquals(null, nextStarted(main))
        advance(1500)
        assertEquals(Login::class.java.name, nextStarted(main))
    }
}
