/*
 * Hosts the history fragment in the content root.
 */
package com.obdaren.dmapp.Wallet

import android.os.Bundle

import com.obdaren.dmapp.Utils.BaseActivity

/**
 * Hosts the Wallet_All_History list.
 */
class Wallet_History : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, Wallet_All_History()).commit()
        }
    }
}
