/*
 * Click handler that dismisses the given dialog; id 0 and every other id take the same path.
 */
package com.wireguard.android.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

class NotifyDismissClickListener(
    private val dialog: AlertDialog,
    private val id: Int
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (id) {
            0 -> dialog.dismiss()
            else -> dialog.dismiss()
        }
    }
}
