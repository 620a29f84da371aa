package com.wireguard.android.activity

/**
 * Function object that forwards any message to the activity's snackbar as a String.
 */
class SnackbarMessageHandler(private val activity: MainActivity) : (CharSequence) -> Unit {
    override fun invoke(message: CharSequence) {
        activity.showSnackbar(message.toString())
    }
}
