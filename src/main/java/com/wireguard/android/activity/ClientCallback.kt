/*
 * Handles the client-status reply from the API. onResponse parses the first object of a JSON
 * array, updates the expiry label and acts on the fields it finds. The status field switches
 * between the buy and connect views, a command can start expired-tunnel cleanup, a higher app
 * version code opens an update dialog, and notification and service-down flags open message
 * dialogs. Two counters kept in the "MyPref" preferences, notificationNo and reCreateTunnel, make
 * sure each new server value triggers its one-off action only once. Call failures and parse
 * failures both end up as a snackbar on MainActivity.
 */
package com.wireguard.android.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.lifecycleScope
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.databinding.LayCustomDialogBinding
import kotlinx.coroutines.launch
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Retrofit callback bound to one MainActivity; every UI and preference change goes through that
 * activity.
 */
class ClientCallback(private val mainActivity: MainActivity) : Callback<String?> {

    /**
     * A failure to resolve the API host is shown as "Internet Problem"; any other failure shows
     * its message with the host name removed. A null message passes through the safe calls and
     * toString, so the snackbar reads "null".
     */
    override fun onFailure(call: Call<String?>, t: Throwable) {
        val errorMsg = t.message?.replace("Unable to resolve host \"vpn-api.example\": No address associated with hostname","Internet Problem")

        if (errorMsg == "Internet Problem") {
            mainActivity.showSnackbar(errorMsg.toString())
        } else {
            mainActivity.showSnackbar(t.message?.replace("vpn-api.example","").toString())
        }

    }
    /**
     * A non-2xx reply shows only the HTTP status message. A successful reply is parsed inside one
     * try, so a null body (which toString turns into "null"), an empty array, a missing key or a
     * wrong type throws and shows the exception text; steps finished before the throw stay done.
     */
    override fun onResponse(call: Call<String?>, response: Response<String?>) {
        if (response.isSuccessful) {
            try {
                val responseString = response.body().toString()
                val responseObj = JSONArray(responseString)
                // Only the first array element is read; any further elements are ignored.
                val objJson = responseObj.getJSONObject(0)
                val notificationNo = objJson.getInt("notificationNo")
                val reCreateTunnel = objJson.getInt("reCreateTunnel")
                val command = objJson.getString("response")
                val clientExpiryDate = objJson.getString("expiry")
                val tunnelData = objJson.getString("tunnelData")
                val activation = objJson.getString("status")
                val serviceDown = objJson.getString("serviceDownNotify")
                val showNotification = objJson.getString("showNotification")
                val notificationMsg = objJson.getString("notificationMsg")
                val newAppVersionCode = objJson.getInt("checkAppVer")

                // The label is set before any preference writes, so it updates even if a later
                // step throws.
                mainActivity.findViewById<TextView>(R.id.showexpiry).text = clientExpiryDate

                val sharePfs = mainActivity.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                val editSharePfs =sharePfs.edit()

                // clientExpiry is cached here so checkTunnelState can show it while the tunnel is
                // up, without calling the API.
                editSharePfs.putString("clientExpiry",clientExpiryDate)
                    // Only store the server counters the first time they are seen.
                    if (!sharePfs.contains("reCreateTunnel")) {
                        // apply here also commits the clientExpiry write queued earlier in the
                        // same editor.
                        editSharePfs.putInt("reCreateTunnel",reCreateTunnel).apply()
                    }
                    if (!sharePfs.contains("notificationNo")) {
                        editSharePfs.putInt("notificationNo",notificationNo).apply()
                    }
                    editSharePfs.apply()
                    // The response field, not the status field, selects tunnel deletion; the
                    // handler runs in the activity's lifecycle scope, so it is cancelled with the
                    // activity.
                    if (command == "DeleteTunnel") {
                        mainActivity.lifecycleScope.launch {
                            ExpiredTunnelsHandler(mainActivity)(this)
                        }
                    }

                    if (activation == "Expired") {

                        val inappbutton = mainActivity.findViewById<Button>(R.id.showInAppBuyBt)
                        val connectBt = mainActivity.findViewById<Button>(R.id.connectTabBt)
                        val connectText = mainActivity.findViewById<TextView>(R.id.connectTabTxt)
                        val expiredText = mainActivity.findViewById<TextView>(R.id.expiredTxt)

                        inappbutton.visibility = View.VISIBLE
                        expiredText.visibility = View.VISIBLE

                        connectBt.visibility = View.GONE
                        connectText.visibility = View.GONE

                        // Recording Expired lets a later Active reply detect the switch back.
                        sharePfs.edit().putString("expiryStatus",activation).apply()
                    }

                    if (activation == "Active") {

                        // Activation runs only on an Expired-to-Active change; repeated Active
                        // replies do nothing. runActivator is written before clientActivator is
                        // called, and expiryStatus is reset afterwards so the next Active reply
                        // does not run it again.
                        if (
                            sharePfs.getString("expiryStatus","") == "Expired"
                        ) {
                            sharePfs.edit().putString("runActivator","yes").apply()
                            mainActivity.clientActivator()
                            sharePfs.edit().putString("expiryStatus","Active").apply()
                        }
                    }

                    val currentVersionCode: Int = StaticFunctions.versionCode(mainActivity)
                    // Example: installed 12 and server 13 opens the update dialog; a server value
                    // of 12 or less does nothing. The dialog opens again on every reply while the
                    // server stays ahead.
                    if (currentVersionCode < newAppVersionCode) {
                        val alertDialogBinding = DataBindingUtil.inflate<LayCustomDialogBinding>(
                            LayoutInflater.from(
                                mainActivity
                            ), R.layout.lay_custom_dialog, null, false
                        )

                        val dialog =
                            AlertDialog.Builder(mainActivity, 0).create()
                        dialog.setView(alertDialogBinding?.root)
                        dialog.setCancelable(true)
                        alertDialogBinding?.textView2?.text = "New Update Available"
                        dialog.window?.setBackgroundDrawable(
                            ColorDrawable(Color.TRANSPARENT)
                        )

                        dialog.setView(alertDialogBinding?.root)
                        dialog.show()
                        alertDialogBinding?.btnOk?.text = "Update"
                        alertDialogBinding?.btnCancel?.text = "Download APK"

                        alertDialogBinding?.btnOk?.setOnClickListener(UpdateClickListener(mainActivity))

                        alertDialogBinding?.btnCancel?.setOnClickListener(DownloadClickListener(mainActivity))
                    }

                    // serviceDown is checked only inside this block, so the service-down dialog
                    // also needs showNotification to be "yes".
                    if ((showNotification == "yes")) {

                        // Example: stored 4 and server 5 shows the message. On the first reply the
                        // counter was just stored from this same value, so nothing shows. Whether
                        // the stored number moves forward depends on
                        // NotificationChoiceClickListener, which receives the editor and the new
                        // number.
                        if ((notificationNo > sharePfs.getInt("notificationNo",0))) {

                            val alertDialogBinding = DataBindingUtil.inflate<LayCustomDialogBinding>(
                                LayoutInflater.from(
                                    mainActivity
                                ), R.layout.lay_custom_dialog, null, false
                            )

                            val dialog =
                                AlertDialog.Builder(mainActivity, 0).create()
                            dialog.setView(alertDialogBinding?.root)
                            // Back presses and outside touches do not close this dialog.
                            dialog.setCancelable(false)
                            alertDialogBinding?.textView2?.text = notificationMsg
                            dialog.window?.setBackgroundDrawable(
                                ColorDrawable(Color.TRANSPARENT)
                            )

                            dialog.setView(alertDialogBinding?.root)
                            dialog.show()
                            alertDialogBinding?.btnOk?.text = "OK"
                            // The cancel button is hidden but keeps its space and its listener; OK
                            // is the only visible action.
                            alertDialogBinding?.btnCancel?.visibility = View.INVISIBLE

                            alertDialogBinding?.btnOk?.setOnClickListener(NotificationChoiceClickListener(editSharePfs,notificationNo,dialog))

                            alertDialogBinding?.btnCancel?.setOnClickListener(CustomDialogDismissListener(dialog))
                        }
                        // This dialog has no counter, so it appears on every reply that carries
                        // the flag, and it reuses notificationMsg as its text.
                        if (serviceDown == "yes") {

                            val alertDialogBinding = DataBindingUtil.inflate<LayCustomDialogBinding>(
                                LayoutInflater.from(
                                    mainActivity
                                ), R.layout.lay_custom_dialog, null, false
                            )

                            val dialog =
                                AlertDialog.Builder(mainActivity, 0).create()
                            dialog.setView(alertDialogBinding?.root)
                            dialog.setCancelable(false)
                            alertDialogBinding?.textView2?.text = notificationMsg
                            dialog.window?.setBackgroundDrawable(
                                ColorDrawable(Color.TRANSPARENT)
                            )

                            dialog.setView(alertDialogBinding?.root)
                            dialog.show()
                            alertDialogBinding?.btnOk?.text = "OK"
                            alertDialogBinding?.btnCancel?.visibility = View.INVISIBLE

                            alertDialogBinding?.btnOk?.setOnClickListener(NotifyOkClickListener(mainActivity,1))

                            alertDialogBinding?.btnCancel?.setOnClickListener(NotifyDismissClickListener(dialog,1))
                        }

                    }

                    // Example: stored 2 and server 3 with non-empty tunnelData starts a rebuild
                    // and stores 3, so later replies with 3 skip it. Empty tunnelData leaves the
                    // counter as it is, so the rebuild can still run once data arrives. On first
                    // sight the counter was just stored above, so the values are equal and the
                    // rebuild is skipped.
                    if ((reCreateTunnel > sharePfs.getInt("reCreateTunnel",0))&&(tunnelData.isNotEmpty())) {

                        mainActivity.lifecycleScope.launch {
                            VpnTunnelsHandler()(this)
                        }

                        // The import is posted 2000 ms later on the main thread. launch does not
                        // wait for VpnTunnelsHandler, so the delay is not tied to its completion.
                        val handler = Handler(Looper.getMainLooper())
                        val runnable = TunnelRunnable(mainActivity,tunnelData)
                        handler.postDelayed(runnable, 2000) // Delay for 2 seconds
                            // The new value is stored after scheduling, through the same editor
                            // used above.
                            editSharePfs.putInt("reCreateTunnel",reCreateTunnel).apply()
                    }


            } catch (e: Exception) {
                e.printStackTrace()
                mainActivity.showSnackbar(e.toString())
            }
        } else {
            mainActivity.showSnackbar(response.message())
        }
    }
}
