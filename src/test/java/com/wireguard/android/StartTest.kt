/*
 * Robolectric tests for the screens before the main one. Splash waits three seconds and then
 * routes by the tunnels present. Login activates a code or asks for the free plan. FreeVpnActivity
 * connects and disconnects the FREE tunnel. Server answers are one-element JSON arrays built by
 * answer, and the tests check both the next screen and the form fields the mock server recorded.
 * When the FREE tunnel is replaced, tunnels are removed first and the new one is imported after a
 * delay, so the clock is moved on past it.
 */
package com.wireguard.android

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.activity.FreeVpnActivity
import com.wireguard.android.activity.InAppBillingActivity
import com.wireguard.android.activity.Login
import com.wireguard.android.activity.MainActivity
import com.wireguard.android.activity.Splash
import com.wireguard.android.backend.Tunnel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Splash routing, activation, the free plan and the login menu (jobs 1 to 4 and 11). */
class StartTest : AppTestBase() {
    private val newConfig = CONFIG.replace("10.8.0.7", "10.8.0.20")

    /**
     * For example, answer("response" to "ok") gives [{"response":"ok"}].
     */
    private fun answer(vararg pairs: Pair<String, Any>) =
        JSONArray().put(JSONObject().apply { pairs.forEach { put(it.first, it.second) } }).toString()

    @Test
    fun splashWithoutTunnelGoesToLoginAfterThreeSeconds() {
        val splash = start(Splash::class.java)
        // Nothing has started at 2.5 s; by 3.1 s Login has started.
        advance(2500)
        assertEquals(null, nextStarted(splash))
        advance(600)
        assertEquals(Login::class.java.name, nextStarted(splash))
        // Splash also stores the connection type, which is WiFi in this environment.
        assertEquals("WiFi", prefs.getString("Connectedvia", null))
    }

    @Test
    fun splashWithVpnGoesToMainBeforeFree() {
        // VPN is chosen even though FREE exists too.
        addTunnel("FREE")
        addTunnel("VPN")
        val splash = start(Splash::class.java)
        advance(3000)
        assertEquals(MainActivity::class.java.name, nextStarted(splash))
    }

    @Test
    fun splashChecksFreeTunnelWithServer() {
        addTunnel("FREE")
        serve("free_user" to answer("TunnelData" to "", "response" to "tunnelIsOK"))
        val splash = start(Splash::class.java)
        advance(3000)
        waitUntil { requests.isNotEmpty() }
        // The check sends the device ID, the FREE tunnel's address without its /32 prefix, the
        // checkTunnel action and the free plan.
        assertEquals(mapOf("device_id" to "device-1", "address" to "10.8.0.7", "action" to "checkTunnel", "plan" to "free", "call" to "free_user"), requests[0])
        // A tunnelIsOK answer goes on to the free screen.
        waitUntil { nextStarted(splash) == FreeVpnActivity::class.java.name }
    }

    @Test
    fun splashRecreatesFreeTunnelWhenServerAsks() {
        addTunnel("FREE")
        // On reCreateTunnel every tunnel is removed, OLD included, and only the new FREE tunnel is
        // imported.
        addTunnel("OLD")
        serve("free_user" to answer("TunnelData" to newConfig, "response" to "reCreateTunnel"))
        val splash = start(Splash::class.java)
        advance(3000)
        waitUntil { requests.isNotEmpty() }
        advance(100)
        waitUntil { tunnels.isEmpty() }
        advance(2000)
        waitUntil { tunnels["FREE"]?.config?.getInterface()?.getAddresses()?.toString() == "[10.8.0.20/32]" }
        // Only the new FREE tunnel is left.
        assertEquals(1, tunnels.size)
        advance(1000)
        assertEquals(FreeVpnActivity::class.java.name, nextStarted(splash))
    }

    @Test
    fun splashCheckFailureShowsToastAndStays() {
        addTunnel("FREE")
        // A 500 answer shows a toast and leaves the user on splash.
        serve("free_user" to "500")
        val splash = start(Splash::class.java)
        advance(3000)
        waitUntil { toast() != null }
        assertEquals(null, nextStarted(splash))
        // Config text that does not parse still removes the tunnels, but the import fails with a
        // toast and splash stays.
        serve("free_user" to answer("TunnelData" to "not a config", "response" to "reCreateTunnel"))
        val again = start(Splash::class.java)
        advance(3000)
        waitUntil { tunnels.isEmpty() }
        advance(2100)
        waitUntil { toast()?.startsWith("Cannot import tunnel FREE") == true }
        advance(1000)
        assertEquals(null, nextStarted(again))
    }

    @Test
    fun activationRefusesEmptyCodeAndShowsServerRefusal() {
        val login = start(Login::class.java)
        // An empty code is refused before any request is sent.
        login.runCodeActivator(View(login))
        assertEquals("Activation code is empty", toast())
        assertTrue(requests.isEmpty())
        // On a refusal, the response text goes into the error view, which is animated.
        serve("client_activation" to answer("clientID" to "", "andriod_id" to "", "WEBorCARD" to "", "expiry" to "", "response" to "Code not valid", "status" to ""))
        login.findViewById<EditText>(R.id.activationCode_et).setText("ABC")
        login.runCodeActivator(View(login))
        val errors = login.findViewById<TextView>(R.id.showLoginErrors)
        waitUntil { errors.text == "Code not valid" }
        assertNotNull(errors.animation)
        assertEquals("ABC", requests[0]["activationCode"])
    }

    @Test
    fun acceptedActivationImportsVpnAndSavesClient() {
        // An AddTunnel answer imports WEBorCARD as tunnel VPN and stores the client, expiry, code
        // and a runActivator of yes.
        serve("client_activation" to answer("clientID" to "42", "andriod_id" to "device-1", "WEBorCARD" to CONFIG, "expiry" to "2027-01-31", "response" to "AddTunnel", "status" to "Active"))
        val login = start(Login::class.java)
        login.findViewById<EditText>(R.id.activationCode_et).setText("ABC")
        login.runCodeActivator(View(login))
        waitUntil { tunnels.indexOfKey("VPN") >= 0 }
        assertEquals(MainActivity::class.java.name, nextStarted(login))
        assertEquals(listOf("42", "2027-01-31", "yes", "ABC"), listOf("clientID", "clientExpiry", "runActivator", "ActivationCode").map { prefs.getString(it, null) })
    }

    @Test
    fun freeVpnWithoutTunnelImportsFree() {
        serve("free_user" to answer("TunnelData" to newConfig, "response" to "AddTunnel"))
        val login = start(Login::class.java)
        login.wantFreeVPN(View(login))
        waitUntil { tunnels.indexOfKey("FREE") >= 0 }
        // With no FREE tunnel, the address field is sent empty.
        assertEquals("", requests[0]["address"])
        advance(2000)
        assertEquals(FreeVpnActivity::class.java.name, nextStarted(login))
    }

    @Test
    fun freeVpnWithFreeTunnelReplacesIt() {
        addTunnel("FREE")
        serve("free_user" to answer("TunnelData" to newConfig, "response" to "AddTunnel"))
        val login = start(Login::class.java)
        login.wantFreeVPN(View(login))
        waitUntil { requests.isNotEmpty() }
        // With a FREE tunnel, its address is sent, and the answer replaces that tunnel.
        assertEquals("10.8.0.7", requests[0]["address"])
        waitUntil { tunnels.isEmpty() }
        advance(2000)
        waitUntil { tunnels["FREE"]?.config?.getInterface()?.getAddresses()?.toString() == "[10.8.0.20/32]" }
        advance(1000)
        assertEquals(FreeVpnActivity::class.java.name, nextStarted(login))
    }

    @Test
    fun freeVpnForPaidUserOnlyTellsSo() {
        // A VPN tunnel marks a paid user, so no request is sent.
        addTunnel("VPN")
        val login = start(Login::class.java)
        // Drops the screen Login started on launch.
        nextStarted(login)
        login.wantFreeVPN(View(login))
        assertEquals("You are paid user", toast())
        assertTrue(requests.isEmpty())
    }

    @Test
    fun freeVpnRequestFailureBringsFormBack() {
        // drop closes the connection without answering, so the request fails.
        serve("free_user" to "drop")
        val login = start(Login::class.java)
        login.wantFreeVPN(View(login))
        // On failure, the form is shown again and the progress bar hidden.
        waitUntil { login.findViewById<View>(R.id.loginMainLayout).isShown && login.progressBar.visibility == View.GONE }
    }

    @Test
    fun freeScreenConnectsAndDisconnectsFreeTunnel() {
        // A null prepare result means consent is already held, so connecting opens no dialog.
        ShadowVpnService.setPrepareResult(null)
        val free = addTunnel("FREE")
        val screen = start(FreeVpnActivity::class.java)
        waitUntil { screen.findViewById<TextView>(R.id.freeTunnelTxt).text.startsWith("FREE: DOWN") }
        screen.findViewById<Button>(R.id.freeConnectBt).performClick()
        // The connect button stays disabled while the tunnel is UP.
        waitUntil { free.state == Tunnel.State.UP && !screen.findViewById<Button>(R.id.freeConnectBt).isEnabled }
        screen.findViewById<Button>(R.id.freeDisconnectBt).performClick()
        waitUntil { free.state == Tunnel.State.DOWN }
    }

    @Test
    fun loginMenuOpensPaymentAndHelp() {
        val login = start(Login::class.java)
        shadowOf(login).clickMenuItem(R.id.manuPayment)
        assertEquals(InAppBillingActivity::class.java.name, nextStarted(login))
        shadowOf(login).clickMenuItem(R.id.whatsapp_help)
        assertEquals("WhatsApp is not installed in your phone", toast())
    }
}
