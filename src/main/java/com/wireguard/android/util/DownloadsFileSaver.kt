/*
 * Creates a Boolean that can be completed later and registers a permission-request launcher on the
 * given activity. The launcher passes its answer to a PermissionAndPurchaseCallback built on this
 * saver. Build it after the activity's create and before its start.
 */
package com.wireguard.android.util

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.wireguard.android.activity.PermissionAndPurchaseCallback
import kotlinx.coroutines.CompletableDeferred

/** Registered for the storage-write permission result; [futureGrant] completes with the answer. */
class DownloadsFileSaver(activity: ComponentActivity) {
    val futureGrant = CompletableDeferred<Boolean>()

    /**
     * The callback is cast so that the launcher takes a permission name and returns a Boolean to
     * it.
     */
    @Suppress("UNCHECKED_CAST")
    val writePermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionAndPurchaseCallback(this) as ActivityResultCallback<Boolean>
    )
}
