package androidx.databinding

import android.view.View
import chabi.aatuae.com.maher.vpn.chabi.R
import com.wireguard.android.databinding.LayCustomDialogBinding

/** Maps this app's data-bound layouts to their bindings, as the data binding compiler would. */
object DataBinderMapperImpl {
    @JvmStatic
    fun getDataBinder(view: View, layoutId: Int): Any? = when (layoutId) {
        R.layout.lay_custom_dialog -> LayCustomDialogBinding.bind(view)
        else -> null
    }
}
