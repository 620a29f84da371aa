/*
 * Host part, not the app: the start runner. Robolectric is this app's host here: it starts Splash
 * as a phone would, with the stand-in API server up, then takes the steps of the file named by the
 * system property "steps" and prints the screen after each. Steps, one a line (# starts a comment):
 *   tap ID | type ID TEXT | pick ID POSITION | menu ID | back | wait SECONDS | splash | consent yes|no
 *   | activated CLIENTID CODE | server KEY VALUE | traffic RECEIVED SENT
 * IDs are the layout's and menu's id names; in type's TEXT, \n is a line break. consent answers
 * the VPN consent request that is open, and after a yes the consent is held, as on a phone.
 * activated begins behind the licence check, as the tests do: it leaves what a successful
 * activation leaves (a "VPN" tunnel, ActivationCode, clientExpiry, clientID and runActivator) and
 * records the client with the stand-in server, which itself never activates. server plays the
 * provider's operator: it sets one key of the client status answers. traffic does the device's
 * part: it adds the byte counts to the "VPN" tunnel's first peer.
 */
package com.wireguard.android.host

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.wireguard.android.Application
import com.wireguard.android.activity.Splash
import com.wireguard.config.Config
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Start {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val current get() = stack.last().get()
    /** The dialog shown over the current activity, if any. */
    private val dialog get() = ShadowDialog.getLatestDialog()?.takeIf { shown ->
        shown.isShowing && generateSequence(shown.context) { (it as? ContextWrapper)?.baseContext }.any { it === current }
    }
    private var toastsShown = 0
    private var outside: Intent? = null
    private val api = StandInApiServer()

    @Test
    fun run() {
        LoopbackHttps.server.dispatcher = api
        // A phone has an ANDROID_ID; the code sends it as the device id.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, DEVICE)
        launch(Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), Splash::class.java))
        val steps = System.getProperty("steps")?.let { File(it).readLines() } ?: emptyList()
        show()
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("== $line")
            try {
                step(line.split(Regex("\\s+"), limit = 3))
            } catch (e: Exception) {
                println("! $e")
            }
            if (stack.isEmpty()) return println("the app closed")
            show()
        }
    }

    private fun step(words: List<String>) {
        when (words[0]) {
            "tap" -> view(words[1]).also { require(it.isShown) { "${words[1]} is not shown" } }.performClick()
            "type" -> (view(words[1]) as EditText).setText(words.getOrElse(2) { "" }.replace("\\n", "\n"))
            "pick" -> pick(view(words[1]) as AdapterView<*>, words[2].toInt())
            "menu" -> shadowOf(current).clickMenuItem(id(words[1]))
            "back" -> current.onBackPressed()
            "wait" -> advance(Duration.ofMillis((words[1].toDouble() * 1000).toLong()))
            "splash" -> launch(Intent(current, Splash::class.java))
            "consent" -> {
                val yes = words[1] == "yes"
                if (yes) ShadowVpnService.setPrepareResult(null)
                shadowOf(current).receiveResult(outside!!, if (yes) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            "activated" -> {
                current.getSharedPreferences("MyPref", Activity.MODE_PRIVATE).edit().clear()
                    .putString("ActivationCode", words[2]).putString("clientExpiry", "Expired")
                    .putString("clientID", words[1]).putString("runActivator", "yes").apply()
                Application.getTunnelManager().create("VPN", Config.parse(api.newTunnel(DEVICE)))
                api.activate(words[1])
            }
            "server" -> api.operator(words[1], words[2])
            "traffic" -> runBlocking {
                val vpn = Application.getTunnelManager().tunnels.await()["VPN"]!!
                vpn.getStatisticsAsync().add(vpn.config!!.peers[0].publicKey, words[1].toLong(), words[2].toLong())
            }
            else -> throw IllegalArgumentException("unknown step")
        }
        settle()
    }

    /** Selects as a phone's spinner does: its listener hears of the view shown for the item. */
    private fun pick(spinner: AdapterView<*>, position: Int) {
        val listener = spinner.onItemSelectedListener
        spinner.onItemSelectedListener = null
        spinner.setSelection(position)
        spinner.onItemSelectedListener = listener
        listener?.onItemSelected(spinner, spinner.selectedView ?: View(current), position, spinner.getItemIdAtPosition(position))
    }

    private fun id(name: String) = current.resources.getIdentifier(name, "id", current.packageName)
        .also { require(it != 0) { "no id $name" } }

    private fun view(name: String): View {
        return dialog?.findViewById(id(name)) ?: current.findViewById(id(name)) ?: throw IllegalArgumentException("no view $name")
    }

    private fun launch(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.lastOrNull()?.pause()?.stop()
        stack.add(Robolectric.buildActivity(type, intent).setup())
        settle()
    }

    /** Runs what is due on the main thread, giving the network real time to answer. */
    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            follow()
            Thread.sleep(25)
        }
    }

    private fun advance(time: Duration) {
        var left = time
        while (!left.isNegative && !left.isZero) {
            val slice = minOf(left, Duration.ofMillis(100))
            shadowOf(Looper.getMainLooper()).idleFor(slice)
            follow()
            Thread.sleep(10)
            left -= slice
        }
    }

    /** Starts the activity the current one asked for, and drops finished ones. */
    private fun follow() {
        val top = stack.lastOrNull() ?: return
        val next = shadowOf(top.get()).nextStartedActivity
        if (next != null) {
            if (next.component?.packageName == top.get().packageName) {
                launch(next)
            } else {
                outside = next
                println("  -> opens outside the app: $next")
            }
        }
        while (stack.size > 0 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    private fun show() {
        println("activity: ${current.javaClass.simpleName}")
        val lines = ArrayList<String>()
        collect(current.window.decorView, lines)
        lines.forEach { println("  $it") }
        dialog?.let { dialog: Dialog ->
            println("dialog:")
            val dialogLines = ArrayList<String>()
            collect(dialog.window!!.decorView, dialogLines)
            dialogLines.forEach { println("  $it") }
        }
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsShown) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        toastsShown = toasts
    }

    private fun collect(view: View, lines: MutableList<String>) {
        if (!view.isShown) return
        val name = if (view.id > 0 && view.id != android.R.id.content) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when (view) {
            is EditText -> lines.add("{${view.text}}" + (name?.let { " #$it" } ?: ""))
            is Button -> lines.add("[${view.text}]" + (name?.let { " #$it" } ?: "") + if (view.isEnabled) "" else " (disabled)")
            is TextView -> if (view.text.isNotEmpty()) lines.add(
                (if (name == "snackbar_text") "snackbar: " else "") + view.text.toString().replace("\n", " | ") +
                    (name?.takeIf { it != "snackbar_text" }?.let { " #$it" } ?: "")
            )
            is AdapterView<*> -> lines.add("<${view.selectedItem ?: ""}> #$name")
        }
        if (view is ViewGroup && view !is AdapterView<*>) for (i in 0 until view.childCount) collect(view.getChildAt(i), lines)
    }

    private companion object {
        const val DEVICE = "5f3c9a0e7b21d4c8"
    }
}
