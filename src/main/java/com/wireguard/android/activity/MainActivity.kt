/*
 * Hosts the tunnel detail and editor fragments and drives a single tunnel named "VPN" from the
 * main screen. onCreate records in the "MyPref" preferences whether Wi-Fi or mobile data is on,
 * hands the names of active network interfaces to checkTunnelState, and runs clientActivator when
 * the stored "runActivator" flag says so. The running flag is shared between the UI thread and the
 * loop that threading starts; that loop posts refreshRunnable once a second until the flag is
 * cleared. setSelectedServer and clientActivator stop the loop before their network request, and a
 * successful activation sets the flag again and restarts it. The back-stack depth, read against
 * isTwoPaneLayout, decides when back finishes the activity and when the up arrow shows.
 */
package com.wireguard.android.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.commit
import androidx.lifecycle.lifecycleScope

import chabi.aatuae.com.maher.vpn.chabi.R

import com.google.android.material.snackbar.Snackbar
import com.wireguard.android.Application
import com.wireguard.android.databinding.LayCustomDialogBinding
import com.wireguard.android.fragment.TunnelDetailFragment
import com.wireguard.android.fragment.TunnelEditorFragment
import com.wireguard.android.model.ObservableTunnel

import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Main activity; hosts the tunnel detail and editor fragments, using a two-pane layout when
 * the layout provides one.
 */
class MainActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    /**
     * Captured in onCreate; onBackStackChanged does nothing while this is null, so its first call
     * must come after the assignment.
     */
    private var actionBar: ActionBar? = null
    /**
     * True only when the inflated layout contains master_detail_wrapper; it moves the back-stack
     * thresholds used in onBackPressed and onBackStackChanged.
     */
    private var isTwoPaneLayout = false

    /**
     * Receives the result of the system VPN consent screen that connectVPN launches. It is
     * registered in a field initializer because androidx requires registration before the activity
     * reaches STARTED.
     */
    private val launcher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityResultCallback {
                if (it.resultCode == RESULT_OK) {
                    lifecycleScope.launch {
                        // The "VPN" tunnel is created with a null config, and only when the
                        // manager has no tunnels at all; an existing tunnel under any other name
                        // also skips creation.
                        if (Application.getTunnelManager().tunnels.await().isEmpty()) {
                            val tunnelName = "VPN"
                            Application.getTunnelManager().create(tunnelName, null).await()
                        }
                    }
                } else if (it.resultCode == RESULT_CANCELED) {
                    // Only an explicit cancel shows this message; any other result code is
                    // ignored.
                    Toast.makeText(
                        this,
                        "Permission denied. You need to accept VPN connection request to get VPN service.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        )

    /**
     * Made visible by setSelectedServer, which dereferences it with !!, so onCreate must assign it
     * first.
     */
    var progressBar: ProgressBar? = null
    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var sp_spinner: Spinner


    @SuppressLint("SetTextI18n", "UseCompatLoadingForDrawables", "InflateParams", "HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run first so that every findViewById below, including the two-pane check, sees
        // the inflated layout.
        setContentView(R.layout.main_activity)

        actionBar = supportActionBar
        isTwoPaneLayout = findViewById<View?>(R.id.master_detail_wrapper) != null
        supportFragmentManager.addOnBackStackChangedListener(this)
        // Called once directly so the up arrow matches a back stack restored from
        // savedInstanceState; the listener fires only on later changes.
        onBackStackChanged()
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setLogo(R.drawable.maher_vpn_banner_tra)
        supportActionBar?.setDisplayUseLogoEnabled(true)

        sp_spinner = findViewById<Spinner>(R.id.spinner)
        progressBar = findViewById<ProgressBar>(R.id.progress_Bar)

        //Get Android Id
        val idAndroid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        val appVersion = findViewById<TextView>(R.id.appVersion)
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        appVersion.text = "version $versionName"


        // Names of all network interfaces that are up
        val interfaceNames = ArrayList<String>()
        try {
            // getNetworkInterfaces can throw SocketException. Any failure leaves the list partial
            // or empty, and checkTunnelState still runs with it.
            for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp) {
                    interfaceNames.add(networkInterface.name)
                }
            }
        } catch (ignored: Exception) {
        }

        // Runs in lifecycleScope and is cancelled with the activity; it gets the interface list as
        // it stood when the loop above ended.
        lifecycleScope.launch {
            checkTunnelState(interfaceNames, idAndroid)
        }

        //Check whether Wi-Fi is enabled
        val wifiManager: WifiManager =
            applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Only a preference is written here. "Connectedvia" becomes "WiFi" or "Mobile Data"; when
        // neither is on, the earlier value is left unchanged.
        if (wifiManager.isWifiEnabled) {
            val editor: SharedPreferences.Editor =
                getSharedPreferences("MyPref", MODE_PRIVATE).edit()
            editor.putString("Connectedvia", "WiFi")
            editor.apply()
        } else {
            //Check whether mobile data is enabled
            val conman =
                getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // getMobileDataEnabled is found by reflection on the runtime class of the
            // ConnectivityManager. Any failure, such as a missing method or denied access, counts
            // as disabled, so control falls through to the connectivity panel.
            val mDataEnable: Boolean = try {
                val conmanClass = Class.forName(conman.javaClass.name)
                val method = conmanClass.getDeclaredMethod("getMobileDataEnabled")
                method.isAccessible = true
                method.invoke(conman) as Boolean
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                false
            }
            if (mDataEnable) {
                val editor: SharedPreferences.Editor =
                    getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                editor.putString("Connectedvia", "Mobile Data")
                editor.apply()
            } else {
                //Neither Wi-Fi nor mobile data: open the internet connectivity panel
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startActivityIfNeeded(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                        545)
                }
            }
        }

        val pref: SharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE)
        // A missing key yields "", which is not "yes". A successful activation response writes
        // "no", so the activator runs on every launch until one request succeeds.
        val runActivator = pref.getString("runActivator", "")!!
        if (runActivator == "yes") {
            clientActivator()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_activity, menu)
        return true
    }


    @SuppressLint("SetTextI18n")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val res: Boolean
        // Each branch sets res; ids not matched here go to the superclass.
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                res = true
            }

            R.id.manuPayment -> {
                startActivity(Intent(this, InAppBillingActivity::class.java))
                res = true
            }

            // Confirming logout clears every "MyPref" key, including clientID and runActivator,
            // and starts an asynchronous delete of the "VPN" tunnel. Login opens after a fixed
            // 3000 ms delay on the main looper, whether or not the delete has finished.
            R.id.delete_tunnel -> {
                val layCustomDialogBinding: LayCustomDialogBinding? =
                    DataBindingUtil.inflate(LayoutInflater.from(this),
                        R.layout.lay_custom_dialog,
                        null,
                        false)

                val alertDialog: AlertDialog = AlertDialog.Builder(this, 0).create()
                alertDialog.setView(layCustomDialogBinding?.root)
                alertDialog.setCancelable(true)
                layCustomDialogBinding?.textView2?.text =
                    "Are you sure you want to logout?"
                alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.setView(layCustomDialogBinding?.root)
                alertDialog.show()
                layCustomDialogBinding?.btnOk?.text = "LogOut"
                layCustomDialogBinding?.btnCancel?.text = "NO"

                layCustomDialogBinding?.btnOk?.setOnClickListener(View.OnClickListener {
                    alertDialog.dismiss()

                    val pref =
                        getSharedPreferences("MyPref", MODE_PRIVATE)
                    val remove = pref.edit()
                    remove.clear().apply()
                    lifecycleScope.launch {
                        Application.getTunnelManager().delete("VPN").await()
                    }

                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed({
                        val intent = Intent(this, Login::class.java)
                        startActivity(intent)
                        finish()
                    }, 3000)
                })

                layCustomDialogBinding?.btnCancel?.setOnClickListener(View.OnClickListener {
                    alertDialog.dismiss()
                })
                res = true
            }

            // replace swaps out whatever detail_container holds and adds a back-stack entry; over
            // the detail fragment this gives the count of 2 that onSelectedTunnelChanged checks
            // for.
            R.id.menu_action_edit -> {
                supportFragmentManager.commit {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    replace(R.id.detail_container, TunnelEditorFragment())
                    addToBackStack(null)
                }
                res = true
            }

            // ActivationCode and ClientID come from preferences and are "" when absent.
            // getPackageInfo throws NameNotFoundException when the package is not found, which
            // leads to the toast instead of the view intent.
            R.id.whatsapp_help -> {
                val sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE)
                val clientId =
                    sharedPreferences?.getString("clientID", "")!!
                val activationCode =
                    sharedPreferences.getString("ActivationCode", "")!!
                val url = "https://api.whatsapp.com/send?phone=+15550100000&text=ActivationCode=$activationCode\nClientID=$clientId"
                try {
                    val pm: PackageManager = application.packageManager
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES)
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                } catch (e: PackageManager.NameNotFoundException) {
                    Toast.makeText(this, "WhatsApp is not installed in your phone", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
                res = true
            }

            else -> res = super.onOptionsItemSelected(item)
        }
        return res
    }


    /**
     * The back-stack depth picks the action. Clearing the selection pops every entry. Depth 0 adds
     * the detail fragment as the first entry, and depth 2 (detail under editor) pops the editor.
     * For example, picking a tunnel while editing takes the depth from 2 to 1; at depth 1 no
     * transaction is made.
     */
    override fun onSelectedTunnelChanged(
        oldTunnel: ObservableTunnel?,
        newTunnel: ObservableTunnel?
    ) {
        val fragmentManager = supportFragmentManager
        val count = fragmentManager.backStackEntryCount
        if (newTunnel == null) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return
        }
        if (count == 0) {
            fragmentManager.commit {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                add(R.id.detail_container, TunnelDetailFragment())
                addToBackStack(null)
            }
        } else if (count == 2) {
            fragmentManager.popBackStackImmediate()
        }
    }

    /**
     * In two-pane mode the detail pane stays on screen, so back with at most one entry finishes
     * the activity. In single-pane mode one entry means only the detail is showing: it is popped
     * and the selection is cleared. Every other case goes to the default dispatcher.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val count = fragmentManager.backStackEntryCount
        if (isTwoPaneLayout && count <= 1) {
            finish()
            return
        }
        if (!isTwoPaneLayout && count == 1) {
            // Pop the detail fragment and clear the selected tunnel.
            fragmentManager.popBackStack()
            setSelectedTunnel(null)
            return
        }
        onBackPressedDispatcher.onBackPressed()
    }

    override fun onBackStackChanged() {
        if (actionBar == null) return
        val fragmentManager = supportFragmentManager
        val count = fragmentManager.backStackEntryCount
        // The up arrow needs one entry in single-pane mode and two in two-pane mode. For example,
        // depth 1 shows it in single-pane mode and hides it in two-pane mode.
        val threshold = if (isTwoPaneLayout) 2 else 1
        actionBar!!.setDisplayHomeAsUpEnabled(count >= threshold)
    }

    fun setSelectedServer(serverId: Int) {
        // The refresh loop stays stopped and the connect/disconnect layout hidden until
        // SelectedServerCallback has imported the chosen server's tunnel or reported the failure.
        threading("stop")
        val connectDisconnectLayout = findViewById<LinearLayout>(R.id.connectDisconnectBt)
        connectDisconnectLayout!!.visibility = View.INVISIBLE
        progressBar!!.visibility = View.VISIBLE
        val sharedPreferences = getSharedPreferences("MyPref", MODE_PRIVATE)
        // Requires clientID to be stored as a decimal integer string; otherwise toInt throws
        // NumberFormatException before any request is sent.
        val clientId = sharedPreferences?.getString("clientID", "")!!.toInt()
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.vpnservice.example/vpn_app/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        // A new Retrofit instance is built for each call. enqueue returns at once and delivers the
        // callback on the main thread, so the layout changes above stay in place until then.
        retrofit.create<SimpleApi>(SimpleApi::class.java).setSelectedServerPost(clientId, serverId)
            .enqueue(SelectedServerCallback(this))
    }

    /**
     * Stops the refresh loop, starts clientActivatorTask, and sends the activation request with
     * 120-second timeouts. Only a successful response restarts the loop and clears runActivator; a
     * failure shows a snackbar and leaves both unchanged.
     */
    fun clientActivator() {
        val connectDisconnectLayout = findViewById<LinearLayout>(R.id.connectDisconnectBt)
        val activatorLayout = findViewById<RelativeLayout>(R.id.activatorLayout)
        threading("stop")
        lifecycleScope.launch {
            clientActivatorTask(
                connectDisconnectLayout,
                activatorLayout
            )
        }
        val client = OkHttpClient()
        val newClient = client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS) // read timeout
            .connectTimeout(120, TimeUnit.SECONDS) // connect timeout
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        val retrofit = Retrofit.Builder()
            .baseUrl("https://api.vpnservice.example/vpn_app/")
            .client(newClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        retrofit.create<SimpleApi>(SimpleApi::class.java).clientActivator(0)
            .enqueue(object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    // Only the exact unresolvable-host message becomes "Internet Problem". Any
                    // other message is shown with the host name removed.
                    val error =
                        t.message?.replace(
                            "Unable to resolve host \"api.vpnservice.example\": No address associated with hostname",
                            "Internet Problem"
                        )
                    if (error.equals("Internet Problem")) {
                        showSnackbar(error.toString())
                    } else {
                        showSnackbar(t.message?.replace("api.vpnservice.example", "").toString())
                    }
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        lifecycleScope.launch {
                            showActivatorResult(activatorLayout, this@MainActivity, connectDisconnectLayout)
                        }
                        // The earlier stop left the flag false, so it has to be set before the
                        // restart; otherwise the new thread's loop would exit at its first check.
                        running = true
                        threading("start")

                        val editor: SharedPreferences.Editor =
                            getSharedPreferences("MyPref", MODE_PRIVATE).edit()
                        editor.putString("runActivator", "no")
                        editor.apply()
                    }
                }
            })
    }

    /**
     * "start" creates and starts a new thread, which checks running each second and posts
     * refreshRunnable to the UI thread. "stop" only clears the flag, so the thread ends after its
     * current sleep and may post one more refresh. Any other command does nothing.
     */
    fun threading(command: String) {
        if (command == "start") {
            val t = object : Thread() {
                override fun run() {
                    try {
                        while (running) {
                            sleep(1000)
                            runOnUiThread(refreshRunnable(this@MainActivity))
                        }
                    } catch (e: InterruptedException) {
                    }
                }
            }
            t.start()
        }
        if (command == "stop") {
            running = false
        }
    }

    override fun onDestroy() {
        // Ends the refresh loop, which would otherwise keep posting to this destroyed activity.
        threading("stop")
        super.onDestroy()
    }

    /**
     * Starts true and is read by the loop thread while the UI thread writes it.
     */
    var running = true
    val serverNames: ArrayList<String> = ArrayList()

    fun openBuyActivity(view: View) {
        startActivity(Intent(this, InAppBillingActivity::class.java))
    }

    /**
     * VpnService.prepare returns an intent only while user consent is still needed; launcher then
     * handles the result. Once consent exists, activation happens only when a "VPN" tunnel exists
     * and its state name is "DOWN"; otherwise nothing happens.
     */
    fun connectVPN(view: View) {
        val vpnIntent = VpnService.prepare(this.applicationContext)
        if (vpnIntent != null) {
            launcher.launch(vpnIntent, null)
        } else {
            lifecycleScope.launch {

                val mapConf = Application.getTunnelManager().tunnels.await()
                if (mapConf.indexOfKey("VPN") >= 0) {
                    val tunnel = mapConf.get("VPN")
                    if (tunnel?.state?.name.equals("DOWN")) {
                        lifecycleScope.launch {
                            activateTunnel(
                                mapConf,
                                this@MainActivity
                            )
                        }
                    }
                }

            }
        }
    }

    /**
     * Deactivation happens only when the "VPN" tunnel exists and its state name is "UP"; any other
     * state leaves the tunnel alone.
     */
    fun disconnectVPN(view: View) {
        lifecycleScope.launch {
            val mapConf = Application.getTunnelManager().tunnels.await()
            if (mapConf.indexOfKey("VPN") >= 0) {
                val tunnel = mapConf.get("VPN")
                if (tunnel?.state?.name.equals("UP")) {
                    lifecycleScope.launch {
                        deactivateTunnel(
                            mapConf,
                            this@MainActivity
                        )
                    }
                }
            }

        }
    }

    fun showSnackbar(msg: String) {
        // A single-pane layout has no wrapper, so the snackbar goes on the content view then.
        Snackbar.make(
            findViewById<View>(R.id.master_detail_wrapper) ?: findViewById(android.R.id.content),
            msg,
            Snackbar.LENGTH_LONG
        ).show()
    }

    /**
     * Unlike openBuyActivity, this also finishes the activity, so back from the billing screen
     * does not return here.
     */
    fun goToInAppPurchase(view: View) {
        startActivity(Intent(this, InAppBillingActivity::class.java))
        finish()
    }
}
