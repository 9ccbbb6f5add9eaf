/*
 * Records which app the user picked from a system chooser, whose broadcast carries that app's
 * component. A missing component stores "UPI_App".
 */
package com.obdaren.dmapp.Wallet

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent

class UpiReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val clickedComponent = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT)
        val packageName = clickedComponent?.packageName ?: "UPI_App"
        selectedPackageName = packageName
    }

    companion object {
        /**
         * Companion field, so one value is shared process-wide and is overwritten by each pick.
         */
        var selectedPackageName: String = "UPI_App"
    }
}
