package com.wireguard.android.activity

/** A VPN server of the provider's list, as the server spinner shows it. */
class Server {
    var wireguardserverID: Int = 0
    var WG_ServerName: String? = null
}
