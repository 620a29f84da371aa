/*
 * Robolectric tests for tunnel work on MainActivity: importing from a server response, connecting
 * with and without VPN consent, the refresh of endpoint and byte counts, the tunnel editor, and
 * back navigation. Each test builds the main screen with its loops stopped and then drives the
 * pieces directly. It runs refreshRunnable on the screen and passes importTunnelFromResponse the
 * screen's fragment manager. Persistence is checked by loading a second TunnelManager from the
 * same tunnels folder.
 */
package com.wireguard.android

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.activity.MainActivity
import com.wireguard.android.activity.importTunnelFromResponse
import com.wireguard.android.activity.refreshRunnable
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.fragment.TunnelDetailFragment
import com.wireguard.android.fragment.TunnelEditorFragment
import com.wireguard.android.model.TunnelManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.io.File

class TunnelsTest : AppTestBase() {
    private fun main(): MainActivity = start(MainActivity::class.java).also { it.threading("stop") }

    @Test
    fun importKeepsTunnelAcrossRestartAndReportsBadTextAndTakenName() {
        val main = main()
        // The import names the tunnel VPN and reports its outcome in the screen's snackbar.
        importTunnelFromResponse(main.supportFragmentManager, CONFIG, main)
        waitUntil { snackbar(main) == "Imported tunnel VPN" }
        assertEquals("fra1.example:57000", tunnels["VPN"]!!.config!!.peers[0].endpoint.get().toString())
        // A fresh manager reading the same folder proves the tunnel was written to disk.
        val restarted = TunnelManager(File(app.filesDir, "tunnels"), Backend()).apply { load() }
        assertEquals(
            "[10.8.0.7/32]",
            runBlocking { restarted.tunnels.await()["VPN"]!!.config!!.getInterface().getAddresses().toString() }
        )

        // The same text again fails because the name is taken; text without a PrivateKey fails to
        // parse. Both failures leave one tunnel.
        importTunnelFromResponse(main.supportFragmentManager, CONFIG, main)
        waitUntil { snackbar(main) == "Cannot import tunnel VPN: Tunnel VPN already exists" }
        importTunnelFromResponse(main.supportFragmentManager, "[Interface]\nAddress = 10.8.0.7/32", main)
        waitUntil { snackbar(main) == "Cannot import tunnel VPN: [Interface] has no PrivateKey" }
        assertEquals(1, tunnels.size)
    }

    @Test
    fun connectAndDisconnectWithConsentHeld() {
        ShadowVpnService.setPrepareResult(null)
        val vpn = addTunnel("VPN")
        val main = main()
        main.connectVPN(View(main))
        waitUntil { vpn.state == Tunnel.State.UP }
        main.disconnectVPN(View(main))
        waitUntil { vpn.state == Tunnel.State.DOWN }
    }

    @Test
    fun consentRefusedShowsToastAndGrantedCreatesVpn() {
        val main = main()
        // Without held consent, connecting asks for it through an activity result.
        main.connectVPN(View(main))
        val request = shadowOf(main).nextStartedActivityForResult.intent
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null)
        assertEquals("Permission denied. You need to accept VPN connection request to get VPN service.", toast())
        main.connectVPN(View(main))
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitUntil { tunnels.indexOfKey("VPN") >= 0 }
        // Granting consent creates a VPN tunnel that has no config.
        assertEquals(null, tunnels["VPN"]!!.config)
    }

    @Test
    fun connectFailureShowsNetworkProblem() {
        ShadowVpnService.setPrepareResult(null)
        // A VPN tunnel with no config cannot come up, so connecting shows Network Problem.
        addTunnel("VPN", null)
        val main = main()
        main.connectVPN(View(main))
        waitUntil { snackbar(main) == "Network Problem" }
    }

    @Test
    fun refreshTickShowsEndpointBytesAndButtonsByState() {
        val vpn = addTunnel("VPN")
        val main = main()
        // One refresh tick shows only the host of the endpoint: fra1.example out of
        // fra1.example:57000.
        refreshRunnable(main).run()
        waitUntil { main.findViewById<TextView>(R.id.serverUrlshow).text == "fra1.example" }
        assertEquals("0 B", main.findViewById<TextView>(R.id.daraRecieved).text)
        // While DOWN, connect is shown, disconnect is gone, and the byte view is invisible but
        // still takes space.
        assertEquals(
            listOf(View.VISIBLE, View.GONE, View.INVISIBLE),
            listOf(R.id.vpnConnectbt, R.id.vpnDisconnectbt, R.id.showbytesTransfered).map { main.findViewById<View>(it).visibility }
        )
        runBlocking {
            vpn.setStateAsync(Tunnel.State.UP)
            // 2048 received and 1572864 sent: formatBytes2 gives 2048/1024 = 2.00 KiB and
            // 1572864/1048576 = 1.50 MiB.
            vpn.getStatisticsAsync().add(vpn.config!!.peers[0].publicKey, 2048, 3 * 1024 * 1024 / 2)
        }
        refreshRunnable(main).run()
        waitUntil { main.findViewById<View>(R.id.showbytesTransfered).visibility == View.VISIBLE }
        assertEquals("2.00 KiB", main.findViewById<TextView>(R.id.daraRecieved).text)
        assertEquals("1.50 MiB", main.findViewById<TextView>(R.id.dataTransfered).text)
        assertEquals(View.GONE, main.findViewById<View>(R.id.vpnConnectbt).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.vpnDisconnectbt).visibility)
    }

    @Test
    fun editorSavesValidConfigAndShowsErrorOfBadOne() {
        val vpn = addTunnel("VPN")
        val main = main()
        // Edit opens the editor in the detail container, and saving under a new name creates a
        // second tunnel.
        shadowOf(main).clickMenuItem(R.id.menu_action_edit)
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.detail_container) is TunnelEditorFragment }
        main.findViewById<EditText>(R.id.tunnelNameEt).setText("SECOND")
        main.findViewById<EditText>(R.id.tunnelConfigEt).setText(CONFIG.replace("10.8.0.7", "10.8.0.9"))
        main.findViewById<View>(R.id.tunnelSaveBt).performClick()
        waitUntil { tunnels["SECOND"]?.config?.getInterface()?.getAddresses()?.toString() == "[10.8.0.9/32]" }

        // Goes back to the detail view and then edits the original VPN tunnel.
        main.supportFragmentManager.popBackStackImmediate()
        main.setSelectedTunnel(vpn)
        shadowOf(main).clickMenuItem(R.id.menu_action_edit)
        waitUntil { main.findViewById<EditText?>(R.id.tunnelConfigEt)?.text?.contains("10.8.0.7") == true }
        main.findViewById<EditText>(R.id.tunnelConfigEt).setText("[Interface]\nAddress = 10.8.0.8/32")
        main.findViewById<View>(R.id.tunnelSaveBt).performClick()
        // Bad text shows the parse error and keeps the old config.
        waitUntil { main.findViewById<TextView>(R.id.tunnelEditorErrorTxt).text == "[Interface] has no PrivateKey" }
        assertEquals("[10.8.0.7/32]", vpn.config!!.getInterface().getAddresses().toString())
        main.findViewById<EditText>(R.id.tunnelConfigEt).setText(CONFIG.replace("10.8.0.7", "10.8.0.8"))
        main.findViewById<View>(R.id.tunnelSaveBt).performClick()
        waitUntil { vpn.config!!.getInterface().getAddresses().toString() == "[10.8.0.8/32]" }
    }

    @Test
    fun backPopsEditorThenFinishesTwoPaneScreen() {
        val vpn = addTunnel("VPN")
        val main = main()
        main.setSelectedTunnel(vpn)
        shadowOf(main).clickMenuItem(R.id.menu_action_edit)
        // Detail and editor are both on the back stack; the editor replaces the detail text and
        // shows the up arrow.
        waitUntil { main.supportFragmentManager.backStackEntryCount == 2 }
        assertTrue(main.findViewById<TextView>(R.id.tunnelDetailTxt) == null)
        assertTrue(main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        // The first back pops the editor and removes the up arrow; the detail then shows name,
        // state, address and endpoint.
        main.onBackPressed()
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.detail_container) is TunnelDetailFragment }
        assertEquals(0, main.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        assertEquals("VPN (DOWN) | 10.8.0.7/32 | fra1.example:57000", main.findViewById<TextView>(R.id.tunnelDetailTxt).text.toString().replace("\n", " | "))
        // The second back finishes the screen.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
