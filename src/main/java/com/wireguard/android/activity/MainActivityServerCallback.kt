/*
 * Retrofit callback for the server list request. On failure it hides the progress bar and shows an
 * error snackbar. On success it parses a JSON array of servers, fills the activity's spinner and
 * reselects the server name saved in preferences. It then installs a listener that receives the
 * parsed list and the preferences.
 */
package com.wireguard.android.activity

import android.content.Context
import android.view.View
import android.widget.ArrayAdapter
import chabi.aatuae.com.maher.vpn.chabi.R
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivityServerCallback(private val activity: MainActivity) : Callback<String> {
    override fun onFailure(call: Call<String>, t: Throwable) {
        activity.progressBar!!.visibility = View.GONE
        var errorMessage = t.message
        // Only this exact host-resolution message is rewritten, so only that case is shown as
        // "Internet Problem". A null message stays null.
        errorMessage = errorMessage?.replace("Unable to resolve host \"vpn-api.example\": No address associated with hostname", "Internet Problem")
        if (errorMessage.equals("Internet Problem",ignoreCase = false)) {
            activity.showSnackbar(errorMessage.toString())
        } else {
            // Any other message is shown with the API host name removed from its text.
            activity.showSnackbar(t.message?.replace("vpn-api.example", "").toString())
        }
    }


    override fun onResponse(call: Call<String>, response: Response<String>) {
        if (response.isSuccessful) {
            try {
                // A null body becomes the text "null". JSONArray rejects that text, and the catch
                // block handles the error.
                val responseStr = response.body().toString()
                val serverDataList = ArrayList<Server>()
                val jsonArray = JSONArray(responseStr)

                //get default selected server from sharedPreference
                val sharedPref = activity.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
                // An empty default means no saved name. In that case getPosition finds no match.
                val selectedServerName = sharedPref.getString("selectedServerName", "")

                // Every element must be a JSON object with both keys. Otherwise getJSONObject,
                // getInt or getString throws, and the spinner is left unchanged.
                for (i in 0 until jsonArray.length()) {
                    val serverData = Server()
                    val childJSONObject = jsonArray.getJSONObject(i)

                    serverData.wireguardserverID = childJSONObject.getInt("wireguardserverID")
                    serverData.WG_ServerName = childJSONObject.getString("WG_ServerName")
                    serverDataList.add(serverData)
                }
                // Names are appended in list order, so spinner positions match serverDataList
                // indices when serverNames starts empty.
                for (i in serverDataList.indices) {
                    activity.serverNames.add(serverDataList[i].WG_ServerName.toString())
                }
                // The adapter reads activity.serverNames directly, so it shows whatever that list
                // already held plus the new names.
                val arrayAdapter = ArrayAdapter(activity, R.layout.spinner_text2, activity.serverNames)
                arrayAdapter.setDropDownViewResource(R.layout.spinner_text)
                activity.sp_spinner.adapter = arrayAdapter

                //set selected server
                activity.sp_spinner.setSelection(arrayAdapter.getPosition(selectedServerName))
                activity.sp_spinner.onItemSelectedListener = MainActivityServerItemSelectedListener(serverDataList, sharedPref, activity)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


}
