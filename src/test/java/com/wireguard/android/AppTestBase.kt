/*
 * Base class for the Robolectric tests. Before each test it sets a fixed ANDROID_ID and installs a
 * server that answers every call with 404. After each test it stops the loops of every
 * MainActivity launched through start. The mock server adds each request's decoded form fields,
 * plus the call name under "call", to requests, so tests can check what was sent. There are two
 * ways to move time. waitUntil idles the main looper in real time until a condition holds. advance
 * moves Robolectric's clock in 100 ms steps so that delayed posts run.
 */
package com.wireguard.android

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import android.os.Looper
import android.provider.Settings
import com.wireguard.android.activity.MainActivity
import com.wireguard.android.host.LoopbackHttps
import com.wireguard.android.model.ObservableTunnel
import kotlinx.coroutines.ExperimentalCoroutinesApi
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.URLDecoder
import java.time.Duration

/**
 * Shared by the tests: the app in Robolectric, a mock API server on the code's host names (answers
 * by the request's last path segment, the rest 404), and waits that run the main looper while the
 * network and file work finish.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * Controllers of the activities launched through start, kept so that stopLoops can reach each
     * of them.
     */
    private val started = ArrayList<ActivityController<out Activity>>()
    /**
     * Filled on the mock server's dispatcher thread, with each add done under a lock on this list.
     */
    val requests = ArrayList<Map<String, String>>()
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Preferences file named MyPref, which the tests seed before starting screens and read after.
     */
    val prefs get() = app.getSharedPreferences("MyPref", Activity.MODE_PRIVATE)
    /**
     * getCompleted throws until the tunnel list has loaded, so tests read this only after a wait
     * or after addTunnel.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val tunnels get() = Application.getTunnelManager().tunnels.getCompleted()

    @Before
    fun setUpHost() {
        // Tests expect this value back as deviceID or device_id in the recorded request forms.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // Each test begins with no answers, so every call gets 404 until the test calls serve
        // itself.
        serve()
    }

    @After
    fun stopLoops() {
        // The safe cast skips started activities that are not MainActivity.
        started.forEach { (it.get() as? MainActivity)?.threading("stop") }
        // A non-null Intent means VPN consent must be asked again, so a test that set null does
        // not affect the next test.
        ShadowVpnService.setPrepareResult(Intent())
    }

    /** Answers each call named by its last path segment with the body; code 500 for "500", a dropped connection for "drop". */
    fun serve(vararg answers: Pair<String, String>) {
        // Each call replaces the dispatcher, so answers given in an earlier serve call are
        // dropped.
        LoopbackHttps.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The body is parsed as an URL-encoded form: values are decoded, and pieces
                // without '=' are skipped. For example, "a=1&b=x%20y&c" gives {a=1, b=x y}.
                val form = request.body.readUtf8().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                // A path ending in /client_status gives the call name client_status.
                val name = request.path!!.substringAfterLast('/')
                // The request is recorded before an answer is chosen, so calls that get 404 appear
                // in requests too.
                synchronized(requests) { requests.add(form + ("call" to name)) }
                // If the same name is given twice, toMap keeps the later body.
                val body = answers.toMap()[name] ?: return MockResponse().setResponseCode(404)
                return when (body) {
                    "500" -> MockResponse().setResponseCode(500)
                    "drop" -> MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                    else -> MockResponse().setBody(body)
                }
            }
        }
    }

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).also { started.add(it) }.setup().get()

    /** Runs the main looper until [condition] holds, for 10 s of real time at most. */
    fun waitUntil(condition: () -> Boolean) {
        // The deadline is wall-clock time, because the work being waited on runs on real threads.
        val end = System.currentTimeMillis() + 10_000
        var met = condition()
        while (!met && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets network and file threads post their results before the next
            // idle.
            Thread.sleep(10)
            met = condition()
        }
        // The final result is checked, so the test fails if the deadline passed with the condition
        // still false.
        assertTrue("condition not met in time", met)
    }

    /** Moves the clock on by [millis], letting background work answer on the way. */
    fun advance(millis: Long) {
        // Integer division drops any remainder: 250 ms moves the clock only 200 ms, and under 100
        // ms moves nothing.
        repeat((millis / 100).toInt()) {
            // Runs the tasks whose delay falls within this 100 ms step; the short sleep then gives
            // background threads time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    fun addTunnel(name: String, text: String? = CONFIG): ObservableTunnel {
        // Null text makes a tunnel with no config, which tests use to make connecting fail.
        val config = text?.let { com.wireguard.config.Config.parse(it) }
        Application.getTunnelManager().create(name, config)
        // Creation finishes in the background, so this waits until the name shows up in the loaded
        // list.
        waitUntil { tunnels.indexOfKey(name) >= 0 }
        return tunnels[name]!!
    }

    /**
     * Robolectric removes the intent from its queue when it is read, so tests also call this just
     * to drop a start they do not care about.
     */
    fun nextStarted(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.component?.className

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Null until a snackbar is shown somewhere in the activity's views.
     */
    fun snackbar(activity: Activity): String? =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    companion object {
        const val CONFIG = "[Interface]\nPrivateKey = B4yHerq27TPf1c2Q670hR2ytnqU34r5vwI/7vqaLlcJ=\nAddress = 10.8.0.7/32\n\n" +
            "[Peer]\nPublicKey = TyeKqvaSQMtJbq6Y0cfEp2NSWkLvqhQM+JWWREpEq5E=\nAllowedIPs = 0.0.0.0/0\nEndpoint = fra1.example:57000\n"
    }
}
