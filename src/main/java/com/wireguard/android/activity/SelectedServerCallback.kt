/*
 * Handles the server's answer for a selected server. Failures, non-success codes and bad bodies
 * restore the controls and show a snackbar. A good JSON array schedules, for each element, the
 * removal of all tunnels when one named "VPN" exists, then, 2000 ms later, the import of that
 * element's config as "VPN". Each path hides the progress bar, shows the connect button, sets
 * running and calls threading("start"), so progressBar must be non-null.
 */
package com.wireguard.android.activity

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.Application
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.util.TunnelImporter
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SelectedServerCallback(private val activity: MainActivity) : Callback<String> {
    override fun onFailure(call: Call<String>, t: Throwable) {
        activity.progressBar!!.visibility = View.GONE
        activity.findViewById<LinearLayout>(R.id.connectDisconnectBt).visibility = View.VISIBLE

        activity.running = true
        activity.threading("start")

        // The comparison holds only when the message is exactly the host-resolution text; a null
        // message becomes the string "null" and goes to the else branch.
        if ((t.message)?.replace("Unable to resolve host \"vpn-api.example\": No address associated with hostname","Internet Problem").toString()=="Internet Problem") {
            activity.showSnackbar(
                (t.message)?.replace("Unable to resolve host \"vpn-api.example\": No address associated with hostname","Internet Problem").toString())
        } else {
            // Other messages are shown with the host name cut out.
            activity.showSnackbar(
                (t.message)?.replace("vpn-api.example","").toString())
        }
    }

    override fun onResponse(call: Call<String>, response: Response<String>) {

        if (response.isSuccessful()) {

            try {

                // A null body turns into the text "null", which JSONArray rejects, so it ends in
                // the catch below.
                val body = response.body().toString()



                //Parsing the response body as a json array
                val jsonArray = JSONArray(body)
                // An empty array carries no tunnel; the catch below brings the controls back.
                if (jsonArray.length() == 0) throw JSONException("no tunnel in the answer")

                //Looping through all the elements in json array
                for (i in 0 until jsonArray.length()) {

                    //Getting json object
                    val json = jsonArray.getJSONObject(i)

                    //Reading the tunnel config
                    val tunnelData = json.getString("tunnelData")
                    // The value is unused, but getString throws when the key is missing, so each
                    // element must carry it.
                    json.getString("response")

                    // Every tunnel is deleted, not only "VPN", but only when a tunnel named "VPN"
                    // exists. The job ends once the deletions have.
                    val deletion = activity.lifecycleScope.launch {
                        //removing all tunnels if one named "VPN" exists
                        val tunnelManager = Application.getTunnelManager()
                        val tunnelList = tunnelManager.tunnels.await()
                        // indexOfKey gives a negative number when no tunnel has that name, so
                        // nothing is deleted then.
                        if (tunnelList.indexOfKey("VPN") >= 0) {

                            // joinAll suspends until every deletion has ended; the separate
                            // SupervisorJob keeps one failed deletion from cancelling the others.
                            tunnelList.toList().map { tunnel: ObservableTunnel ->
                                async(SupervisorJob()) { tunnel.deleteAsync() }
                            }.joinAll()
                        }
                    }

                    // Waits 2000 ms, and then for the deletion launched above, before the new "VPN"
                    // tunnel is imported.
                    Handler(Looper.getMainLooper()).postDelayed({
                        val fragmentManager = activity.supportFragmentManager
                        activity.lifecycleScope.launch {
                            deletion.join()
                            //adding tunnel
                            TunnelImporter.importTunnel(fragmentManager, tunnelData, "VPN") { activity.showSnackbar(it.toString()) }
                        }
                        // Runs right after the launch above returns, so the controls come back
                        // before the deletion and import finish.
                        activity.progressBar!!.visibility = View.GONE
                        activity.findViewById<LinearLayout>(R.id.connectDisconnectBt).visibility = View.VISIBLE

                        activity.running = true
                        activity.threading("start")
                    }, 2000)
                }

            } catch (e: Exception) {
                activity.progressBar!!.visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.connectDisconnectBt).visibility = View.VISIBLE

                activity.running = true
                activity.threading("start")

                e.printStackTrace()
                activity.showSnackbar("array not correct")
            }
        } else {
            activity.progressBar!!.visibility = View.GONE
            activity.findViewById<LinearLayout>(R.id.connectDisconnectBt).visibility = View.VISIBLE

            activity.running = true
            activity.threading("start")

            // Non-success codes show the HTTP reason phrase of the raw response.
            activity.showSnackbar(response.raw().message())
        }


    }

}
