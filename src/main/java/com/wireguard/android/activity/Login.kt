/*
 * Runs the login screen of a VPN client: it sends an activation code or a free-tunnel request to a
 * backend, imports the returned WireGuard tunnel, and opens the paid or free main screen. Every
 * backend call goes through a Retrofit SimpleApi with a scalars converter, and each reply is
 * parsed as a JSON array whose "response" field decides whether a tunnel is imported. Tunnel names
 * carry the state: a tunnel called "VPN" marks a paid user and one called "FREE" a free user, and
 * onCreate and wantFreeVPN read the tunnel manager's list to pick the path. The "MyPref" shared
 * preferences hold the activation code, how the device was connected, and client details saved
 * after a paid import.
 */
package com.wireguard.android.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.lifecycleScope

import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.Application
import com.wireguard.android.fragment.TunnelDetailFragment
import com.wireguard.android.fragment.TunnelEditorFragment
import com.wireguard.android.model.ObservableTunnel
import com.wireguard.android.util.TunnelImporter

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

import org.json.JSONArray

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Activity that owns the login form, its options menu and the two activation flows; all network
 * callbacks post their UI changes back to it.
 */
class Login : AppCompatActivity() {


    /**
     * Set in onCreate and shown or hidden by every flow, so no method that touches it may run
     * before onCreate.
     */
    lateinit var progressBar: ProgressBar

    /**
     * Sets up the form, sends a user who already has a paid tunnel straight to MainActivity, fills
     * in a saved code, and records the connection type.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        progressBar = findViewById<ProgressBar>(R.id.progress_Bar)
        // Waits for the tunnel list without blocking the UI thread; the spinner stays up until the
        // answer is known.
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            val tunnels = Application.getTunnelManager().tunnels.await()
            // A tunnel keyed "VPN" is what runCodeActivator imports, so its presence means
            // activation already succeeded and the login screen is skipped.
            if (tunnels.indexOfKey("VPN") >= 0) {
                val intent = Intent(this@Login, MainActivity::class.java)
                startActivity(intent)
                finish()
            }
            else
            {
                // No paid tunnel exists, so the form stays on screen for the user.
                progressBar.visibility = View.GONE
            }
        }

        // Refills the code field with the last code saved by runCodeActivator; with no saved code
        // the field is left as it is.
        val sharedPreferences: SharedPreferences =
                getSharedPreferences("MyPref", AppCompatActivity.MODE_PRIVATE)
        if (sharedPreferences.contains("ActivationCode")) {
            val activationCode = sharedPreferences.getString("ActivationCode", "")
            findViewById<EditText>(R.id.activationCode_et).setText(activationCode)
        }




        // isWifiEnabled reports whether the Wi-Fi radio is on, not whether a network is joined, so
        // "WiFi" is stored whenever the radio is enabled.
        val wifi = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (wifi.isWifiEnabled) {
            val preferences = getSharedPreferences("MyPref", MODE_PRIVATE)
            val editor = preferences.edit()
            editor.putString("Connectedvia", "WiFi")
            editor.apply()

        } else {
            // With Wi-Fi off, mobile data is read through reflection on the runtime class of the
            // ConnectivityManager.
            val cm = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var mobileDataEnabled = false // Assume disabled
            try {
                // Any failure in the lookup or the call, such as the method being absent, lands in
                // the catch and leaves mobileDataEnabled false.
                val cmClass = Class.forName(cm.javaClass.name)
                val method = cmClass.getDeclaredMethod("getMobileDataEnabled")
                method.isAccessible = true // Make the method callable
                // get the setting for "mobile data"
                mobileDataEnabled = method.invoke(cm) as Boolean
            } catch (e: Exception) {
                // The error is only printed; the code then goes on as if mobile data were off.
                e.printStackTrace()
            }

            // "Connectedvia" is written only when one of the two checks succeeds, so with neither
            // it keeps any earlier value.
            if (mobileDataEnabled) {
                val preferences = getSharedPreferences("MyPref", MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putString("Connectedvia", "Mobile Data")
                editor.apply()
            }
           else
            {
                // No connection available: offer the system internet connectivity panel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The settings panel exists only from API 29, so older devices get no prompt;
                    // 545 is the request code handed with the intent.
                    startActivityIfNeeded(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 545)
                }
            }
        }


    }





    /**
     * Returning true makes the inflated login menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater

//Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.login_activity, menu)
        return true
    }

    /**
     * Each handled item returns true to consume the click; any other id goes to the superclass.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        return when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressedDispatcher.onBackPressed()

                return true
            } R.id.manuPayment -> {

            val intent = Intent(this, InAppBillingActivity::class.java)
            startActivity(intent)

            return true
        }
            R.id.menu_action_edit -> {

                // Replaces whatever is in detail_container with a new tunnel editor, fading it in;
                // being on the back stack, Back brings the former content back.
                supportFragmentManager.beginTransaction()
                        .replace(R.id.detail_container, TunnelEditorFragment())

                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .addToBackStack(null)
                        .commit()
                return true
            }R.id.whatsapp_help -> {
            val contact="+15550000000"
            val url = "https://api.whatsapp.com/send?phone=$contact"
            // getPackageInfo throws NameNotFoundException when WhatsApp is absent, which skips the
            // intent and shows the toast instead.
            try {
                val pm: PackageManager = application.packageManager
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(this,"WhatsApp is not installed in your phone",Toast.LENGTH_SHORT).show()
                e.printStackTrace()
            }
            return true
        }
            else -> super.onOptionsItemSelected(menuItem)

        }
    }





    /**
     * Refills the code field from preferences each time the screen returns, and hides the spinner
     * that a flow may have left shown.
     */
    override fun onResume() {
        super.onResume()

        val sharedPreferences: SharedPreferences =
                getSharedPreferences("MyPref", AppCompatActivity.MODE_PRIVATE)
        if (sharedPreferences.contains("ActivationCode")) {
            val activationCode = sharedPreferences.getString("ActivationCode", "")
            findViewById<EditText>(R.id.activationCode_et).setText(activationCode)
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Opens the in-app purchase screen, the same target as the payment menu item.
     */
    fun openBuyActivity(view: View) {


        val intent = Intent(this, InAppBillingActivity::class.java)
        startActivity(intent)
    }

    /**
     * Sends the typed code with the app version and the device's ANDROID_ID to the backend; a
     * reply of "AddTunnel" imports the tunnel as "VPN" and opens MainActivity, and any other reply
     * text is shown blinking below the form.
     */
    @SuppressLint("HardwareIds")
    @Throws(PackageManager.NameNotFoundException::class)
    fun runCodeActivator(view: View) {
        val activationCode = findViewById<EditText>(R.id.activationCode_et).text.toString()
        progressBar.visibility = View.VISIBLE
        // Clears the last error text so an old message does not stay next to a new attempt.
        findViewById<TextView>(R.id.showLoginErrors).text=""


        // An empty field sends no request and only shows a toast.
        if (activationCode.length > 0) {



            //---save the values in the EditText view to preferences---
            val preferences =
                    getSharedPreferences("MyPref", MODE_PRIVATE)
            // Editor.clear() is applied first on apply() no matter where it is called, and the
            // later remove of isServerSelected cancels its put, so after apply() the preferences
            // hold only ActivationCode.
            val editor = preferences.edit()
            editor.putString("isServerSelected", "no")
            editor.remove("seletectedServerID").clear()
            editor.remove("isServerSelected").clear()
            editor.putString("ActivationCode", activationCode)



            editor.apply()
            // ANDROID_ID is sent so the backend can link the code to this device.
            val android_id = Settings.Secure.getString(
                    contentResolver,
                    Settings.Secure.ANDROID_ID
            )
            val versionCode: String = StaticFunctions.versionCode(this).toString()
            // The scalars converter hands the body over as a raw String, which is parsed as JSON
            // by hand below.
            val retrofit =  Retrofit.Builder()
                    .baseUrl("https://backend.example/client/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build()
            val request = retrofit.create(SimpleApi::class.java)
            // The three empty-or-fixed trailing arguments are passed as they stand; the callback
            // runs on the main thread, so it may change views.
            val call = request.postClientAct(versionCode,android_id,activationCode,"UserPass","","")
            call.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        try {
                            // A null body becomes the text "null", and JSONArray then throws; that
                            // lands in the catch, which hides the spinner.
                            val body: String = response.body().toString()
                            val array = JSONArray(body)
                            // Each element is handled in turn, and a missing key in any of them
                            // throws JSONException into the catch.
                            for (i in 0 until array.length()) {
                                val `object` = array.getJSONObject(i)
                                val clientID: String = `object`.getString("clientID")
                                val andriod_id: String = `object`.getString("andriod_id")
                                val tunnelData: String = `object`.getString("WEBorCARD")
                                val expiry: String = `object`.getString("expiry")
                                val command: String = `object`.getString("response")
                                val status: String = `object`.getString("status")
                                // Only the exact string "AddTunnel" imports a tunnel; any other
                                // value is taken as an error text to show the user.
                                if (command == "AddTunnel") {


                                    val manager = supportFragmentManager







                                    val transaction = manager.beginTransaction()



                                    // A TunnelDetailFragment is added to detail_container; the
                                    // fragment manager is then handed to the importer.
                                    transaction.add(R.id.detail_container, TunnelDetailFragment())
                                    transaction.commit()

                                    lifecycleScope.launch {


                                        // The WEBorCARD text is imported under the name "VPN", the
                                        // name onCreate checks on the next start; the callback
                                        // toasts the importer's result as text.
                                        TunnelImporter.importTunnel(manager, tunnelData, "VPN") {
                                            Toast.makeText(this@Login, it.toString(), Toast.LENGTH_LONG).show()





                                        }


                                    }





                                    // Expiry and client id from the reply are saved with
                                    // runActivator set to "yes" for later screens.
                                    val clientPreferences =
                                            getSharedPreferences("MyPref", MODE_PRIVATE)
                                    val clientEditor = clientPreferences.edit()
                                    clientEditor.putString("clientExpiry",expiry)
                                    clientEditor.putString("clientID",clientID)

                                    clientEditor.putString("runActivator","yes")

                                    clientEditor.apply()


                                    //---start up the main activity---
                                    val intent = Intent(this@Login, MainActivity::class.java)
                                    // MainActivity is started and this activity finished while the
                                    // import coroutine was only just launched.
                                    startActivity(intent)
                                    finish()
                                    progressBar.visibility = View.GONE

                                }
                                else
                                {
                                    progressBar.visibility = View.GONE
                                    // The error text blinks: alpha goes from 0 to 1 in 500 ms
                                    // after a 20 ms offset, then reverses, forever.
                                    var blink_anim: Animation = AlphaAnimation(0.0f, 1.0f)
                                    var showErrors:TextView = findViewById<TextView>(R.id.showLoginErrors)
                                    showErrors.setText(command)
                                    blink_anim.setDuration(500)
                                    blink_anim.setStartOffset(20)
                                    blink_anim.setRepeatMode(Animation.REVERSE)
                                    blink_anim.setRepeatCount(Animation.INFINITE)
                                    showErrors.startAnimation(blink_anim)
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            // Parse errors are only logged, and the user sees the spinner
                            // disappear with no message.
                            progressBar.visibility = View.GONE
                            e.printStackTrace()
                        }
                    } else {
                        // A non-2xx reply shows its HTTP status message, such as "Not Found" for
                        // 404.
                        progressBar.visibility = View.GONE
                        val error = response.message()
                        Toast.makeText(this@Login, error, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    progressBar.visibility = View.GONE

// The host name is cut out of the error text before it is shown; a null message gives the text
// "null" through toString.
val cleanerr = t.message?.replace("backend.example","").toString()
                  Toast.makeText(this@Login,cleanerr, Toast.LENGTH_LONG).show();
                }
            })
        } else {
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Activation code is empty", Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Gets a free tunnel: paid users are refused, a device with a "FREE" tunnel sends that
     * tunnel's addresses and has every tunnel replaced by a new one, and other devices ask with an
     * empty address; on success FreeVpnActivity opens, otherwise the form comes back.
     */
    @SuppressLint("HardwareIds")
    fun wantFreeVPN(view: View)
    {

        // The login form stays hidden while the free tunnel is asked for, and comes back when
        // none is made.
        var loginMainLayout= findViewById<LinearLayout>(R.id.loginMainLayout)
        loginMainLayout.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        // Each failure path calls this to undo the two visibility changes above.
        val showForm = {
            loginMainLayout.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }


        lifecycleScope.launch {
            val tunnels = Application.getTunnelManager().tunnels.await()
            // Called once the import is done: the free screen opens only if it made the tunnel.
            val openFreeScreen = {
                if (tunnels.indexOfKey("FREE") >= 0) {
                    startActivity(Intent(this@Login, FreeVpnActivity::class.java))
                    finish()
                } else showForm()
            }
            // A paid tunnel wins over everything: a toast is shown and no request is sent.
            if (tunnels.indexOfKey("VPN") >= 0 && !tunnels.isEmpty()) {

                Toast.makeText(this@Login, "You are paid user", Toast.LENGTH_LONG)
                        .show()
                showForm()


            }
            else if (tunnels.indexOfKey("FREE") >= 0 && !tunnels.isEmpty()) {

                var freeTunnel = tunnels.get("FREE")
                val addresses =
                        freeTunnel?.config?.getInterface()?.getAddresses().toString()
                        .replace("[", "").replace("]", "").replace("/32","")

                val android_id = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ANDROID_ID
                )
                val retrofit =  Retrofit.Builder()
                        .baseUrl("https://backend.example/client/")
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build()
                val request = retrofit.create(SimpleApi::class.java)


                // The current address is sent with the request so the backend can find this
                // device's free tunnel.
                val call = request.postdata_free_user(android_id, addresses, "AddTunnel", "free")
                call.enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (response.isSuccessful) {
                            try {
                                val body: String = response.body().toString()
                                val array = JSONArray(body)
                                for (i in 0 until array.length()) {
                                    val `object` = array.getJSONObject(i)
                                    // Free replies carry the tunnel config under "TunnelData",
                                    // unlike the "WEBorCARD" key of the paid reply.
                                    val tunnelData: String = `object`.getString("TunnelData")

                                    val command: String = `object`.getString("response")
                                    if (command == "AddTunnel") {



                                        // Remove all existing tunnels before importing the new free one;
                                        // the job ends once the deletions have
                                        val deletion = lifecycleScope.launch {
                                            // The list is read again here, so the deletion takes
                                            // in the tunnels present when this coroutine runs.
                                            val tunnelManager= Application.getTunnelManager()
                                            val allTunnels = tunnelManager.tunnels.await()
                                            if (!allTunnels.isEmpty())
                                            {
                                                // Indices 0 to size-1 are collected, so every tunnel
                                                // in the list, paid or free, is deleted.
                                                val tunnelsToDelete = ArrayList<Int>()
                                                val size = allTunnels.size
                                                for (i in 0 until size)
                                                    tunnelsToDelete.add(i)

                                                val toDelete = ArrayList<ObservableTunnel>(tunnelsToDelete.size)
                                                for (x in tunnelsToDelete)
                                                    toDelete.add(allTunnels[x])
                                                val futures =
                                                        ArrayList<Deferred<*>>(toDelete.size)
                                                for (t in toDelete)
                                                    // Each delete runs in its own SupervisorJob, so one
                                                    // failed delete does not cancel the others. All of
                                                    // them are started before any is awaited.
                                                    futures.add(async(SupervisorJob()) { t.deleteAsync() })
                                                // The coroutine ends only once all deletions have
                                                // finished, which is what deletion.join() waits on.
                                                futures.joinAll()


                                            }

                                        }





                                        val handler = Handler(Looper.getMainLooper())
                                        // The import is posted 2000 ms later and then waits for
                                        // the deletions started above.
                                        handler.postDelayed(Runnable {

                                            val manager = supportFragmentManager
                                            lifecycleScope.launch {


                                                // Waiting on the deletion job first means the new
                                                // "FREE" tunnel is not imported while the old one
                                                // still exists under that name.
                                                deletion.join()

                                                // Once the import reports back, openFreeScreen opens
                                                // the free screen only if a "FREE" tunnel is in the
                                                // list.
                                                TunnelImporter.importTunnel(manager, tunnelData, "FREE") {
                                                    Toast.makeText(this@Login, it.toString(), Toast.LENGTH_LONG).show()
                                                    openFreeScreen()



                                                }


                                            }

                                        }, 2000)





                                    }
                                }
                            } catch (e: java.lang.Exception) {

                                // Bad JSON or a missing key shows the exception message and brings
                                // the form back.
                                e.printStackTrace()
                                Toast.makeText(this@Login, e.message, Toast.LENGTH_LONG).show()
                                showForm()


                            }
                        } else {


                            // An HTTP error shows its status message and brings the form back.
                            val error = response.message()
                            Toast.makeText(this@Login, error, Toast.LENGTH_LONG)
                                .show()
                            showForm()

                        }
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {




                        // The host name is cut out of the failure text as in runCodeActivator,
                        // then the form is shown again.
                        val cleanerr = t.message?.replace("backend.example","").toString()
                        Toast.makeText(this@Login,cleanerr, Toast.LENGTH_LONG).show();
                        showForm()
                    }
                })






            } else {


                // With no tunnel at all, the device asks for its first free tunnel.
                val android_id = Settings.Secure.getString(
                        contentResolver,
                        Settings.Secure.ANDROID_ID
                )
                val retrofit =  Retrofit.Builder()
                        .baseUrl("https://backend.example/client/")
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .build()
                val request = retrofit.create(SimpleApi::class.java)
                // The address is empty here because there is no "FREE" tunnel to read it from.
                val call = request.postdata_free_user(android_id, "", "AddTunnel", "free")
                call.enqueue(object : Callback<String> {
                    override fun onResponse(call: Call<String>, response: Response<String>) {
                        if (response.isSuccessful) {
                            try {
                                val body: String = response.body().toString()
                                val array = JSONArray(body)
                                for (i in 0 until array.length()) {
                                    val `object` = array.getJSONObject(i)
                                    val tunnelData: String = `object`.getString("TunnelData")

                                    val command: String = `object`.getString("response")
                                    if (command == "AddTunnel") {



                                        val manager = supportFragmentManager
                                        lifecycleScope.launch {


                                            // No deletion is needed, so the import starts at once
                                            // under the name "FREE".
                                            TunnelImporter.importTunnel(manager, tunnelData, "FREE") {
                                                Toast.makeText(this@Login, it.toString(), Toast.LENGTH_LONG).show()
                                                openFreeScreen()



                                            }


                                        }





                                    }
                                }
                            } catch (e: java.lang.Exception) {
                                // Parse errors show their message and bring the form back.
                                e.printStackTrace()
                                Toast.makeText(this@Login, e.message, Toast.LENGTH_LONG).show()
                                showForm()
                            }
                        } else {

                            // An HTTP error shows its status message and brings the form back.
                            val error = response.message()
                            Toast.makeText(this@Login, error, Toast.LENGTH_LONG).show()
                            showForm()
                        }
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {

                        // The host name is cut out of the failure text before the form comes back.
                        val cleanerr = t.message?.replace("backend.example","").toString()
                        Toast.makeText(this@Login,cleanerr, Toast.LENGTH_LONG).show();
                        showForm()
                    }
                })
            }


        }




    }

}
