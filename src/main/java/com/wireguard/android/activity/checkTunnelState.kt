/*
 * Refreshes the client panel for the tunnel named "VPN" and starts background work; if no such
 * tunnel exists, it does nothing. When tun0 is among the network interfaces, it only shows the
 * cached expiry, client ID and activation code from preferences. Otherwise it requests client
 * status from the API and lets ClientCallback handle the reply. In both cases it then requests the
 * server list and calls threading("start").
 */
package com.wireguard.android.activity

import android.content.Context
import android.widget.TextView
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.Application
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Suspends until the tunnel map has loaded, so it must be called from a coroutine.
 */
suspend fun MainActivity.checkTunnelState(networkList: MutableList<String>, deviceIDStr: String) {
    val tunnels = (Application.getTunnelManager().tunnels).await()
    if (tunnels.indexOfKey("VPN") >= 0) {
        // tun0 being in the list is the only test for a live connection.
        val connected = networkList.contains("tun0")
        if (connected) {
            val showExpiryText = this.findViewById<TextView>(R.id.showexpiry)
            val showClientIDText = this.findViewById<TextView>(R.id.showClientID_tv)
            val showActCodeText = this.findViewById<TextView>(R.id.showActCode_tv)

            val sharePfs = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            val pfsClientID = sharePfs.getString("clientID", "")!!
            val pfsClientExpiry = sharePfs.getString("clientExpiry", "")!!
            val pfsClientActCode = sharePfs.getString("ActivationCode","")!!
            showExpiryText.text = pfsClientExpiry
            showClientIDText.text = pfsClientID
            showActCodeText.text = pfsClientActCode
        } else {
            try {
                val showActCodeText = this.findViewById<TextView>(R.id.showActCode_tv)
                val showClientIDText = this.findViewById<TextView>(R.id.showClientID_tv)

                val sharePfs = this.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                val pfsClientID = sharePfs.getString("clientID", "")!!
                // An empty or non-numeric stored client ID throws here, which skips the API call
                // and shows the exception in a snackbar.
                val pfsClientIDInt = pfsClientID.toInt()
                val pfsClientActCode = sharePfs.getString("ActivationCode","")!!
                showActCodeText.text = pfsClientActCode
                showClientIDText.text = pfsClientIDInt.toString()

                // A new Retrofit instance is built for each call; the scalars converter hands the
                // raw body to ClientCallback as a String to parse.
                val retrofit = Retrofit.Builder()
                    .baseUrl("https://vpn-api.example/client_app/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build()
                val api = retrofit.create(
                    SimpleApi::class.java
                )
                val versionCode: Int = StaticFunctions.versionCode(this)
                val call =
                    api.getPost2(pfsClientIDInt, versionCode, pfsClientActCode, deviceIDStr)
                call.enqueue(ClientCallback(this))
            } catch (t: Throwable) {
                this.showSnackbar(t.toString())
            }

        }

        // This runs whether the status request was sent, skipped or failed.
        val retrofit = Retrofit.Builder()
            .baseUrl("https://vpn-api.example/client_app/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        val api = retrofit.create(
            SimpleApi::class.java
        )
        val call2 = api.server
        call2.enqueue(MainActivityServerCallback(this))
        threading("start")
    }
}
