package com.wireguard.android.util

import androidx.fragment.app.FragmentManager
import com.wireguard.android.Application
import com.wireguard.config.BadConfigException
import com.wireguard.config.Config

object TunnelImporter {
    /**
     * Parses [configText] as wg-quick text and creates a tunnel named [name] from it. The outcome,
     * the tunnel's creation or the error, is handed to [messageCallback] once known.
     */
    @JvmStatic
    fun importTunnel(
        parentFragmentManager: FragmentManager,
        configText: String,
        name: String,
        messageCallback: (CharSequence) -> Unit
    ) {
        val config = try {
            Config.parse(configText)
        } catch (e: BadConfigException) {
            messageCallback("Cannot import tunnel $name: ${e.message}")
            return
        }
        val created = Application.getTunnelManager().create(name, config)
        created.invokeOnCompletion { error ->
            messageCallback(if (error == null) "Imported tunnel $name" else "Cannot import tunnel $name: ${error.message}")
        }
    }
}
