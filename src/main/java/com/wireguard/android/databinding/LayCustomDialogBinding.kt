package com.wireguard.android.databinding

import android.view.View
import android.widget.Button
import android.widget.TextView
import chabi.aatuae.com.maher.vpn.chabi.R

/** The binding of lay_custom_dialog, written by hand in the form the data binding compiler gives. */
class LayCustomDialogBinding private constructor(val root: View) {
    val textView2: TextView = root.findViewById(R.id.textView2)
    val btnOk: Button = root.findViewById(R.id.btnOk)
    val btnCancel: Button = root.findViewById(R.id.btnCancel)

    companion object {
        @JvmStatic
        fun bind(view: View) = LayCustomDialogBinding(view)
    }
}
