package com.obdaren.dmapp

import android.widget.TextView

import com.obdaren.dmapp.Wallet.Wallet

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class WalletTest : AppTest() {

    @Test
    fun walletShowsBalanceAndStoresDepositLimits() {
        val wallet = Robolectric.buildActivity(Wallet::class.java).setup().get()
        val balance = wallet.findViewById<TextView>(R.id.walletbalance)
        waitUntil { balance.text.toString() == "500" }
        assertEquals("100", pref("min_deposit"))
        assertEquals("5000", pref("max_deposit"))
        assertEquals("key7", sent("checkUserAccount").getString("apikey"))
    }
}
