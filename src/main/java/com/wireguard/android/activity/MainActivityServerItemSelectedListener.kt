/*
 * Reacts to a server being picked in an AdapterView by comparing the picked server's ID with the
 * ID saved in shared preferences. Depending on whether a server was picked before, it shows or
 * hides the activity's progress bar, tells the activity the new server and saves that server's ID
 * and name. The saved "isServerSelected" flag is what separates a first choice from a change of
 * choice.
 */
package com.wireguard.android.activity

import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.view.View
import android.widget.AdapterView

/**
 * The list position passed to onItemSelected indexes straight into servers, so the list must match
 * the adapter's items in the same order.
 */
class MainActivityServerItemSelectedListener(private val servers: List<Server>, private val sharedPreferences: SharedPreferences, private val activity: MainActivity) : AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {

        val selectedWGSID = servers[position].wireguardserverID
        // Defaults to 0 when nothing has been saved, so on a first run any real server ID counts
        // as different.
        val prevWGSID = sharedPreferences.getInt("seletectedServerID", 0)
        val isServerSelected = sharedPreferences.getString("isServerSelected", "")!!
            // First choice of server 1: nothing is saved, and the progress bar shows only if
            // "runActivator" in the "MyPref" file is "yes". For example, picking ID 1 with no
            // saved flag stores nothing, and the next pick still counts as a first choice.
            if (selectedWGSID == 1 && isServerSelected.isEmpty()) {
                val runActivator = activity.getSharedPreferences("MyPref", MODE_PRIVATE).getString("runActivator", "")!!
                if (runActivator == "yes") {
                    activity.progressBar!!.visibility = View.VISIBLE;
                } else {
                    activity.progressBar!!.visibility = View.GONE;
                }
            }
            else if ( selectedWGSID != prevWGSID && isServerSelected == "yes" ) {
                // check if previous and current serverID are same or not - if same then skip

                activity.threading("stop")

                activity.progressBar!!.visibility = View.VISIBLE;

                activity.setSelectedServer(selectedWGSID)

                sharedPreferences.edit().putString("isServerSelected", "yes").apply()
                sharedPreferences.edit().putInt("seletectedServerID", servers[position].wireguardserverID!!).apply()
                sharedPreferences.edit().putString("selectedServerName", servers[position].WG_ServerName).apply()
            }
            else if (selectedWGSID != 1 && isServerSelected.isEmpty()) {
                activity.progressBar!!.visibility = View.VISIBLE;
                // setting server ID
                activity.setSelectedServer(selectedWGSID)

                sharedPreferences.edit().putString("isServerSelected", "yes").apply()
                sharedPreferences.edit().putInt("seletectedServerID", servers[position].wireguardserverID!!).apply()
                sharedPreferences.edit().putString("selectedServerName", servers[position].WG_ServerName).apply()
            }
            else if (selectedWGSID == prevWGSID && isServerSelected == "yes") {
                activity.progressBar!!.visibility = View.GONE;
            }
    }
    override fun onNothingSelected(parent: AdapterView<*>?) {
        activity.showSnackbar("nothing")
    }
}
