/*
 * Drives the Wallet screen and the screens it opens, against stubbed server replies. Starting
 * Wallet sends checkUserAccount, and that reply fills the balance and stores the deposit limits.
 * History tests build their reply from one template entry and edit its text to vary the amount or
 * type, or to drop a field. Tests that depend on timing use delayed replies and waitUntil.
 */
package com.obdaren.dmapp

import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obdaren.dmapp.Dashboard.DemoDashboard
import com.obdaren.dmapp.Wallet.Add_Cash
import com.obdaren.dmapp.Wallet.Wallet
import com.obdaren.dmapp.Wallet.Wallet_History
import com.obdaren.dmapp.Wallet.Withdraw_Cash

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import okhttp3.mockwebserver.MockResponse

import java.util.concurrent.TimeUnit

class WalletTest : AppTest() {

    /**
     * Each call builds and resumes a fresh Wallet, which sends its own account check.
     */
    private fun wallet() = Robolectric.buildActivity(Wallet::class.java).setup().get()

    /**
     * Wraps comma-joined entry objects in a success envelope; no entries gives an empty data
     * array.
     */
    private fun history(entries: String) = """{"status":"success","data":[$entries]}"""

    private val entry = """{"id":"1","amount":"250","trxn_type":"credit","trxn_status":"success",
        "trxn_note":"Add cash","txn_ref":"R1","bid_date":"01-12-2026","bid_time":"10:00:00"}"""

    @Test
    fun walletShowsBalanceAndStoresDepositLimits() {
        val wallet = wallet()
        val balance = wallet.findViewById<TextView>(R.id.walletbalance)
        // The values 500, 100 and 5000 come from the default account reply, since this test
        // registers none.
        waitUntil { balance.text.toString() == "500" }
        assertEquals("100", pref("min_deposit"))
        assertEquals("5000", pref("max_deposit"))
        // The request body carries the stored session's apikey.
        assertEquals("key7", sent("checkUserAccount").getString("apikey"))
    }

    @Test
    fun walletHistoryListsTheUsersTransactions() {
        // The second entry changes the amount from 250 to 40 and "credit" to "debit". The note
        // "Add cash" is untouched, because its case differs from "credit".
        reply("walletHistory", history(entry + "," + entry.replace("\"250\"", "\"40\"").replace("credit", "debit")))
        val wallet = wallet()
        wallet.findViewById<TextView>(R.id.wallet_history).performClick()
        val screen = opened(wallet) as Wallet_History
        val list = screen.findViewById<RecyclerView>(R.id.allrv)
        // Waits for the adapter count and for the laid-out children, because rows exist only after
        // layout.
        waitUntil { list.adapter?.itemCount == 2 && list.childCount == 2 }
        // A row shows amount, type and status separated by double spaces, then the note, then the
        // reference with the date and time.
        assertEquals("250  credit  success\nAdd cash\nR1  01-12-2026 10:00:00", (list.getChildAt(0) as TextView).text.toString())
        assertTrue((list.getChildAt(1) as TextView).text.startsWith("40  debit"))
        assertEquals("7", sent("walletHistory").getString("userid"))
    }

    @Test
    fun historyEntryLackingAFieldLeavesListWithoutAdapter() {
        // The key is removed together with its trailing comma, so the reply stays valid JSON.
        reply("walletHistory", history(entry + "," + entry.replace("\"txn_ref\":\"R1\",", "")))
        val list = Robolectric.buildActivity(Wallet_History::class.java).setup().get().findViewById<RecyclerView>(R.id.allrv)
        // Waits until the request has gone out. A single entry without txn_ref then leaves the
        // whole list without an adapter.
        waitUntil { count("walletHistory") == 1 }
        assertNull(list.adapter)
    }

    @Test
    fun historyArrivingAfterTheScreenClosedIsHarmless() {
        // Delays the headers by 300 ms, so the reply lands after the screen is destroyed.
        replies["walletHistory"] = MockResponse().setBody(history(entry)).setHeadersDelay(300, TimeUnit.MILLISECONDS)
        val screen = Robolectric.buildActivity(Wallet_History::class.java).setup()
        val list = screen.get().findViewById<RecyclerView>(R.id.allrv)
        screen.pause().stop().destroy()
        // Passes only if the late reply still sets the adapter without throwing.
        waitUntil { list.adapter?.itemCount == 1 }
    }

    @Test
    fun buttonsOpenTheirScreens() {
        val wallet = wallet()
        wallet.findViewById<TextView>(R.id.addcashbtn).performClick()
        assertTrue(opened(wallet) is Add_Cash)
        wallet.findViewById<TextView>(R.id.add_cash).performClick()
        // Two different buttons both lead to Add_Cash.
        assertTrue(opened(wallet) is Add_Cash)
        wallet.findViewById<TextView>(R.id.withdraw_cash).performClick()
        assertTrue(opened(wallet) is Withdraw_Cash)
        wallet.findViewById<android.view.View>(R.id.backbtn).performClick()
        assertTrue(wallet.isFinishing)
    }

    @Test
    fun demoAccountIsSentToDemoDashboardOnce() {
        // An account reply with demo "1" sends Wallet to DemoDashboard and closes it.
        reply("checkUserAccount", account(demo = "1"))
        val wallet = wallet()
        waitUntil { wallet.isFinishing }
        // The extra sleep and idle give a repeated check or a second start time to appear. The
        // count of 1 and the null below rule both out.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertEquals(1, count("checkUserAccount"))
        assertTrue(opened(wallet) is DemoDashboard)
        assertNull(shadowOf(wallet).nextStartedActivity)
    }

    @Test
    fun serverErrorsShowRedSnackbar() {
        // Each case pairs a way of failing with the snackbar it must produce: HTTP 500, status
        // "failed", a body that is not JSON, and a dropped connection.
        val cases = listOf(
            Runnable { reply("checkUserAccount", "{}", 500) } to "Response 200 Error",
            Runnable { reply("checkUserAccount", """{"status":"failed"}""") } to "User not Register",
            Runnable { reply("checkUserAccount", "not json") } to "Catch",
            Runnable { disconnect("checkUserAccount") } to "Fail")
        for ((setUp, message) in cases) {
            setUp.run()
            val wallet = wallet()
            waitUntil { snackbar(wallet) == message }
            // In every failure case the balance stays empty.
            assertEquals("", wallet.findViewById<TextView>(R.id.walletbalance).text.toString())
        }
    }
}
