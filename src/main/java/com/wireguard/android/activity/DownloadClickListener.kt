/*
 * An OnClickListener bound to a MainActivity; each click starts a view intent for the URI parsed
 * from the apk_download_url string resource.
 */
package com.wireguard.android.activity

import android.content.Intent
import android.net.Uri
import android.view.View
import chabi.aatuae.com.maher.vpn.chabi.R

/** Opens the address of the app's APK download. */
class DownloadClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.apk_download_url))))
    }
}
