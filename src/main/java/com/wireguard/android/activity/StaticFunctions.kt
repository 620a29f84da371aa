/*
 * Holds one helper that reads the app's own versionCode, narrowing the long version code to Int.
 */
package com.wireguard.android.activity

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object StaticFunctions {
    /** This app's versionCode from its manifest. */
    @JvmStatic
    fun versionCode(context: Context): Int =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
}
