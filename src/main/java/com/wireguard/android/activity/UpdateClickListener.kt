package com.wireguard.android.activity

import android.content.Intent
import android.net.Uri
import android.view.View

/** Opens this app's page in the app store. */
class UpdateClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${activity.packageName}")))
    }
}
