/*
 * Shows a splash screen that records how the device is connected, then after three seconds opens a
 * screen chosen by which tunnels exist. The connection check writes "WiFi" or "Mobile Data" under
 * "Connectedvia" in the "MyPref" preferences. On Android Q and later it opens the internet
 * connectivity panel when neither is on. The delayed block awaits the tunnel manager's list: a
 * "VPN" tunnel leads to MainActivity, and with no matching tunnel the user goes to Login. A "FREE"
 * tunnel leads to FreeVpnActivity when a tun0 interface is up, and otherwise to a server check.
 * That check can report the tunnel as fine, or send new tunnel data, in which case every tunnel is
 * deleted and the new one is imported as "FREE" before moving on.
 */
package com.wireguard.android.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.Application
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.util.TunnelImporter
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import org.json.JSONArray
import org.json.JSONObject

class Splash : AppCompatActivity() {

    /**
     * The lint suppression covers reading Settings.Secure.ANDROID_ID further down, which is sent
     * to the server as the user id.
     */
    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        /** Check Connectivity  */
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // isWifiEnabled reports whether the Wi-Fi radio is on, not whether a network is joined, so
        // "WiFi" is stored even with no connection.
        if (wifi.isWifiEnabled) {
            var preferences = this.getSharedPreferences("MyPref", MODE_PRIVATE)
            var editor = preferences.edit()
            editor.putString("Connectedvia","WiFi")
            editor.apply()
        } else {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var mobileDataEnabled = false // Assume disabled
            try {
                // getMobileDataEnabled is not public, so it is looked up by reflection on the
                // runtime class of the service. getDeclaredMethod only sees methods declared on
                // that exact class, and any failure leaves mobileDataEnabled false.
                val cmClass = Class.forName(cm.javaClass.name)
                val method = cmClass.getDeclaredMethod("getMobileDataEnabled")
                method.isAccessible = true // Make the method callable
                // get the setting for "mobile data"
                mobileDataEnabled = method.invoke(cm) as Boolean
            } catch (e: Exception) {
                // Some problem accessible private API
                e.printStackTrace()
            }
            if(mobileDataEnabled){
                var preferences = this.getSharedPreferences("MyPref", MODE_PRIVATE)
                var editor = preferences.edit()
                editor.putString("Connectedvia","Mobile Data")
                editor.apply()
            }else{
                // Below Android Q nothing is opened. In either case the delayed routing below
                // still runs after three seconds.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    var intent1 = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                    startActivityIfNeeded(intent1, 545)
                }
            }
        }
        // Routing waits three seconds on the main thread, then runs in lifecycleScope so it can
        // suspend on the tunnel list.
        Handler(Looper.getMainLooper()).postDelayed({
            lifecycleScope.launch {
                // await suspends until the tunnel manager has its list; indexOfKey looks a tunnel
                // up by name, and a negative result means the name is absent.
                val tunnels = Application.getTunnelManager().tunnels.await()
                var tunnelnum = tunnels.indexOfKey("VPN")
                // A "VPN" tunnel takes priority over "FREE"; finish removes the splash so Back
                // does not return to it.
                if(tunnelnum>=0 && !tunnels.isEmpty()){
                    val i = Intent(this@Splash, MainActivity::class.java)
                    startActivity(i)
                    finish()
                }else{
                    tunnelnum = tunnels.indexOfKey("FREE")
                    if(tunnelnum>=0 && !tunnels.isEmpty()){
                        // Names of interfaces that are up are gathered. If enumeration throws, the
                        // list stays partial or empty and the server check runs instead.
                        val interfaces: MutableList<String> = java.util.ArrayList()
                        try {
                            val networkInterfaces: List<NetworkInterface> =
                                Collections.list(NetworkInterface.getNetworkInterfaces())
                            for (networkInterface in networkInterfaces) {
                                if (networkInterface.isUp) interfaces.add(networkInterface.name)
                            }
                        } catch (ignored: Exception) {
                        }
                        // An up tun0 interface is taken to mean a tunnel is already running, so
                        // the free screen opens without asking the server.
                        if (interfaces.contains("tun0")) {
                            val i = Intent(this@Splash, FreeVpnActivity::class.java)
                            startActivity(i)
                            finish()
                        }else {
                            // The list is awaited again in a fresh coroutine, and the tunnel named
                            // "FREE" supplies the address reported to the server.
                            lifecycleScope.launch {
                                val tunnels = Application.getTunnelManager().tunnels.await()
                                val tunnelnum = tunnels.indexOfKey("FREE")
                                if (tunnelnum >= 0 && !tunnels.isEmpty()) {
                                    val tunnel: ObservableTunnel? = tunnels["FREE"]
                                    var address = tunnel?.config?.getInterface()?.getAddresses().toString()
                                    address = address.replace("[", "").replace("]", "").replace("/32", "")
                                    val u_id = Settings.Secure.getString(this@Splash.getContentResolver(),
                                        Settings.Secure.ANDROID_ID
                                    )
                                    // The scalars converter makes the body a plain String;
                                    // Retrofit needs the base URL to end in a slash for relative
                                    // endpoints.
                                    val api = Retrofit.Builder()
                                        .addConverterFactory(ScalarsConverterFactory.create())
                                        .baseUrl("https://api.vpn-service.example/vpn_app/")
                                        .build().create(SimpleApi::class.java)
                                    // Arguments go in the order device id, address, the action
                                    // "checkTunnel" and the user type "free".
                                    val call = api.postdata_free_user(
                                        u_id,
                                        address,
                                        "checkTunnel",
                                "free"
                                    )
                                    // enqueue runs the request off the main thread and, on
                                    // Android, delivers both callbacks on the main thread, so
                                    // starting activities and showing toasts here is allowed.
                                    call.enqueue(object : Callback<String?> {
                                        override fun onFailure(call: Call<String?>, t: Throwable) {
                                            // The API host name is removed from the failure text
                                            // before it is shown.
                                            showToast(t.message?.replace("api.vpn-service.example", "").toString())
                                        }

                                        override fun onResponse(call: Call<String?>, response: Response<String?>) {
                                            // isSuccessful is true only for HTTP 2xx codes. Any
                                            // other status shows the HTTP reason phrase as a toast.
                                            if (response.isSuccessful()) {
                                                try {
                                                    val responseResult = response.body().toString()
                                                    // The body must be a JSON array of objects, each
                                                    // with "TunnelData" and "response". A parse error or
                                                    // a missing key throws, is caught below, and stops
                                                    // the loop with no navigation but a toast.
                                                    val jsonArray = JSONArray(responseResult)
                                                    val size = jsonArray.length()
                                                    var i = 0
                                                    while (i < size) {
                                                        val obj: JSONObject = jsonArray.getJSONObject(i)
                                                        val tunnelData: String = obj.getString("TunnelData")
                                                        val command: String = obj.getString("response")
                                                        // Any other command is ignored and the loop moves to
                                                        // the next element. A "tunnelIsOK" entry opens the
                                                        // free screen without touching any tunnel.
                                                        when(command){
                                                            "tunnelIsOK"-> {
                                                                val i = Intent(this@Splash, FreeVpnActivity::class.java)
                                                                startActivity(i)
                                                                finish()
                                                            }
                                                            "reCreateTunnel" -> {

                                                                // Start deleting every existing tunnel; the job ends once the deletions have
                                                                val deletion = lifecycleScope.launch {
                                                                    val tunnels = Application.getTunnelManager().tunnels.await()
                                                                    val deletions = ArrayList<Deferred<Unit>>()
                                                                    if (!tunnels.isEmpty()) {
                                                                        for (index in 0 until tunnels.size) {
                                                                            val tunnel = tunnels[index]
                                                                            // Passing a new SupervisorJob makes each deletion
                                                                            // its own root, so one failed delete does not cancel
                                                                            // the others or the launching job. joinAll then
                                                                            // waits for all of them without rethrowing.
                                                                            deletions += async(SupervisorJob()) { tunnel.deleteAsync() }
                                                                        }
                                                                    }
                                                                    deletions.joinAll()
                                                                }
                                                                // The import waits 2 seconds and for the deletes
                                                                // above to finish. Otherwise the new "FREE" tunnel
                                                                // could clash with the old one.
                                                                Handler(Looper.getMainLooper()).postDelayed({
                                                                    // The fragment manager is read when the delayed
                                                                    // block runs and is handed to the importer.
                                                                    val fragmentManager = supportFragmentManager
                                                                    lifecycleScope.launch {
                                                                        deletion.join()
                                                                        // TunnelImporter receives the server's config text
                                                                        // and the name "FREE". Whatever its callback
                                                                        // receives is shown as a toast first.
                                                                        TunnelImporter.importTunnel(fragmentManager, tunnelData, "FREE") {
                                                                            showToast(it.toString())
                                                                            // The free screen opens once the import has made
                                                                            // the tunnel; a failed import leaves the toast.
                                                                            if (tunnels.indexOfKey("FREE") >= 0) {
                                                                                val i = Intent(this@Splash, FreeVpnActivity::class.java)
                                                                                startActivity(i)
                                                                                finish()
                                                                            }
                                                                        }
                                                                    }
                                                                }, 2000)
                                                            }
                                                        }
                                                        // The counter advances after every element,
                                                        // including those that start an import, so every
                                                        // entry in the array is handled.
                                                        i++
                                                    }
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                    showToast(e.message.toString())
                                                }
                                            } else {
                                                showToast(response.message())
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }else{
                        // With neither "VPN" nor "FREE" present, the user is sent to Login.
                        val i = Intent(this@Splash, Login::class.java)
                        startActivity(i)
                        finish()
                    }
                }
            }
        }, 3000) // wait for 3 seconds
    }
    /**
     * Toasts use the long duration and this activity as context; every caller here runs on the
     * main thread.
     */
    fun showToast(msg:String){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
