/*
 * Click listener that dismisses the dialog it was built with, for whatever view it is attached to.
 */
package com.wireguard.android.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

class CustomDialogDismissListener(private val customDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        customDialog.dismiss()
    }
}
