/*
 * Deletes the given tunnel by calling deleteAsync from a suspending context.
 */
package com.wireguard.android.activity

import com.wireguard.android.model.ObservableTunnel

suspend fun deleteTunnel(tunnel: ObservableTunnel) {
    tunnel.deleteAsync()
}
