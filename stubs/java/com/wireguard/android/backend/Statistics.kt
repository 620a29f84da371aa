/*
 * Stand-in for the WireGuard tunnel library's backend package, which no registry serves.
 */
package com.wireguard.android.backend

import com.wireguard.config.Key

/** Bytes received and sent per peer, keyed by the peer's public key; an unknown peer has 0. */
class Statistics {
    private val rx = HashMap<Key, Long>()
    private val tx = HashMap<Key, Long>()

    fun add(peer: Key, received: Long, sent: Long) {
        rx[peer] = peerRx(peer) + received
        tx[peer] = peerTx(peer) + sent
    }

    fun peerRx(peer: Key?): Long = rx[peer] ?: 0

    fun peerTx(peer: Key?): Long = tx[peer] ?: 0
}
