package com.wireguard.android.activity

import androidx.appcompat.app.AppCompatActivity
import com.wireguard.android.model.ObservableTunnel

/** An activity with a selected tunnel; a change of selection is passed to onSelectedTunnelChanged. */
abstract class BaseActivity : AppCompatActivity() {
    private var selected: ObservableTunnel? = null

    val selectedTunnel: ObservableTunnel?
        get() = selected

    fun setSelectedTunnel(tunnel: ObservableTunnel?) {
        val old = selected
        if (old == tunnel) return
        selected = tunnel
        onSelectedTunnelChanged(old, tunnel)
    }

    protected abstract fun onSelectedTunnelChanged(oldTunnel: ObservableTunnel?, newTunnel: ObservableTunnel?)
}
