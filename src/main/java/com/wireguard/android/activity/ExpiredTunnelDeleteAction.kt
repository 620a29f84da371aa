/*
 * Suspending action that deletes one tunnel and returns the result of deleteAsync.
 */
package com.wireguard.android.activity

import com.wireguard.android.model.ObservableTunnel

class ExpiredTunnelDeleteAction(private val tunnel: ObservableTunnel) {
    suspend operator fun invoke() = tunnel.deleteAsync()
}
