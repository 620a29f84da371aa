/*
 * Click listener that stores its fixed notificationNo under the "notificationNo" preference key
 * and then closes the dialog.
 */
package com.wireguard.android.activity

import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.app.AlertDialog

class NotificationChoiceClickListener(private val editor: SharedPreferences.Editor, private val notificationNo: Int, private val customDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        editor.putInt("notificationNo", notificationNo)
       // apply saves the change in the background, so the dialog dismisses without waiting for the
       // disk write.
       editor.apply()
        customDialog.dismiss()

    }
}
