/*
 * Drives the Add_Cash screen against the mock server. Each test waits until the account check has
 * filled in the balance, then exercises the UPI chooser flow, the web payment page with its status
 * polling, the offline payment panel or the amount limits. Payment results are fed back by hand:
 * first to UpiReceiver to say which app was picked, then as the activity result. The test then
 * checks the addPoint report the screen sends and the dialog it shows. The replies set in
 * replies() hold for every test unless a test sets them again.
 */
package com.obdaren.dmapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obdaren.dmapp.Wallet.Add_Cash
import com.obdaren.dmapp.Wallet.UpiReceiver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

class AddCashTest : AppTest() {

    @Before
    fun replies() {
        reply("paymentofflinemsg", """{"status":"success","data":{"0":{"content":"<p>Pay offline</p>"}}}""")
        // Three rates keyed by index give the suggestion grid three cells: 100, 500 and 1000, in
        // that order.
        reply("suggestPoints", """{"status":"success","rates":{"0":{"id":"1","point":"100"},
            "1":{"id":"2","point":"500"},"2":{"id":"3","point":"1000"}}}""")
        // A upi payment type leads the screen to the UPI chooser. The web test switches this to
        // web with a page URL.
        reply("getUserOrderID", """{"status":"success","ordercheck_id":"ORD9","payment_type":"upi","payment_url":""}""")
        // Every addPoint report is answered with a balance of 600, and the tests wait for that
        // balance as the sign that the report was handled.
        reply("addPoint", """{"status":"success","wallet_balance":"600"}""")
    }

    /** Add_Cash once the account check has been shown. */
    private fun addCash(): Add_Cash {
        val screen = Robolectric.buildActivity(Add_Cash::class.java).setup().get()
        // ₹ 500 comes from the default account reply. Waiting for suggestPoints as well means that
        // request has gone out before any test counts calls.
        waitUntil { text(screen, R.id.walletbalance) == "₹ 500" && count("suggestPoints") == 1 }
        return screen
    }

    /**
     * With no dialog yet the let yields null, and comparing that with true gives false rather than
     * throwing.
     */
    private fun dialogShows(layoutId: Int) =
        ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && it.findViewById<View>(layoutId) != null } == true

    @Test
    fun addCashPaysThroughTheChosenUpiAppAndReportsIt() {
        val screen = addCash()
        assertEquals("UPI ID : pay@bank", text(screen, R.id.clientUPI))
        assertEquals("All Pay Number : 9990001111", text(screen, R.id.allPayNumberUPI))
        assertEquals("<p>Pay offline</p>", shadowOf(screen.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL.data)
        val grid = screen.findViewById<RecyclerView>(R.id.SuggestPointRV)
        // The rows are laid out only after the reply arrives, so the child count is polled.
        waitUntil { grid.childCount == 3 }
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        grid.getChildAt(0).performClick()
        assertEquals("100", text(screen, R.id.addamount))

        screen.findViewById<View>(R.id.addcash).performClick()
        // The chooser starts only once the getUserOrderID reply comes back from the network
        // thread.
        waitUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }
        assertEquals("100", sent("getUserOrderID").getString("point"))
        val chooser = shadowOf(screen).nextStartedActivityForResult.intent
        val upi = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!
        // Only the part before the tr parameter is compared, since its value is not fixed here.
        // The @ of the UPI ID arrives percent-encoded as %40.
        assertEquals("upi://pay?pa=pay%40bank&pn=Shop&mc=5411", upi.toString().substringBefore("&tr="))
        assertEquals("100", upi.getQueryParameter("am"))
        assertEquals("INR", upi.getQueryParameter("cu"))

        // The host tells the chooser's callback which app was picked, then hands back its result.
        chooser.getParcelableExtra<IntentSender>("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER")!!.sendIntent(context, 0,
            Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.phonepe.app", "Pay")), null, null)
        // The receiver keeps the chosen package in a static field, which the screen reads when it
        // names the app in its report.
        waitUntil { UpiReceiver.selectedPackageName == "com.phonepe.app" }
        // The response extra is an ampersand-separated key=value string. Here txnId, txnRef and
        // Status become trxn_id, ref_no and trxn_status.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
            Intent().putExtra("response", "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R1"))
        waitUntil { text(screen, R.id.walletbalance) == "₹ 600" }
        val report = sent("addPoint")
        // The order id comes from the getUserOrderID reply, not from the UPI response. The appname
        // is derived from the package the receiver recorded.
        assertEquals(listOf("ORD9", "T1", "R1", "100", "success", "PhonePe"),
            listOf("order_id", "trxn_id", "ref_no", "amount", "trxn_status", "appname").map { report.getString(it) })
        assertTrue(dialogShows(R.id.done))
    }

    @Test
    fun upiPaymentWaitsForTheAccountsUpiDetails() {
        // With the account check dropped, the UPI details never arrive, so a valid amount is
        // refused with a message and no chooser starts.
        disconnect("checkUserAccount")
        val screen = Robolectric.buildActivity(Add_Cash::class.java).setup().get()
        screen.findViewById<EditText>(R.id.addamount).setText("200")
        screen.findViewById<View>(R.id.addcash).performClick()
        waitUntil { snackbar(screen) == "Wallet not loaded" }
        assertNull(shadowOf(screen).nextStartedActivityForResult)
    }

    @Test
    fun paymentModeButtonsCopyAndWhatsApp() {
        val screen = addCash()
        val online = screen.findViewById<TextView>(R.id.onlinePaymentBtn)
        val offline = screen.findViewById<TextView>(R.id.offlinePaymentBtn)
        // Offline shows the offline panel and hides the online one, and the two buttons swap
        // background and text colour. Online reverses both.
        offline.performClick()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.OfflinePaymentSV).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.onlinePaymentCL).visibility)
        assertEquals(R.drawable.darkgreenbtngrad, shadowOf(offline.background).createdFromResId)
        assertEquals(ContextCompat.getColor(screen, R.color.headercolor), online.currentTextColor)
        online.performClick()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.offlinePaymentCL).visibility)
        assertEquals(R.drawable.whitebtngrad, shadowOf(offline.background).createdFromResId)
        assertEquals(ContextCompat.getColor(screen, R.color.white), online.currentTextColor)

        val clipboard = screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // These rows copy the UPI ID from the account reply and the number from the stored
        // whatsapp preference. The chat row opens a send link for the same number.
        screen.findViewById<View>(R.id.constraintLayout7).performClick()
        assertEquals("pay@bank", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("UPI ID copied", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.constraintLayout8).performClick()
        assertEquals("9990001111", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Number copied", ShadowToast.getTextOfLatestToast())
        screen.findViewById<View>(R.id.whatsapp).performClick()
        assertEquals("https://api.whatsapp.com/send?phone=9990001111", shadowOf(screen).nextStartedActivity.dataString)
    }

    @Test
    fun amountIsCheckedAgainstStoredLimits() {
        val screen = addCash()
        val amount = screen.findViewById<EditText>(R.id.addamount)
        val add = screen.findViewById<View>(R.id.addcash)
        // An empty amount is flagged on the field itself, while out-of-range amounts are refused
        // with a snackbar.
        add.performClick()
        assertEquals("Enter Amount", amount.error)
        // 99 and 5001 sit just outside the 100 and 5000 limits that come from min_deposit and
        // max_deposit in the account reply.
        for ((value, message) in listOf("99" to "Minimum deposit is 100 points", "5001" to "Maximum deposit is 5000 points")) {
            amount.setText(value)
            add.performClick()
            waitUntil { snackbar(screen) == message }
        }
        // Neither refusal reached the order request.
        assertEquals(0, count("getUserOrderID"))
    }

    @Test
    fun webPaymentPollsTheOrderAndBackReportsUnpaid() {
        // A web payment type with a page URL loads that URL in the screen's own WebView instead of
        // starting a chooser. The status reply stays pending, so polling never settles.
        reply("getUserOrderID", """{"status":"success","ordercheck_id":"ORD9","payment_type":"web","payment_url":"http://pay.test/ORD9"}""")
        reply("getUserOrderIDStatus", """{"status":"pending"}""")
        val screen = addCash()
        screen.findViewById<EditText>(R.id.addamount).setText("200")
        screen.findViewById<View>(R.id.addcash).performClick()
        val page = screen.findViewById<WebView>(R.id.webViewPayment)
        waitUntil { page.visibility == View.VISIBLE }
        assertEquals("http://pay.test/ORD9", shadowOf(page).lastLoadedUrl)
        assertNull(shadowOf(screen).nextStartedActivityForResult)

        // Advancing the main looper by 30 seconds triggers one order status check, which sends the
        // order id as orderid.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { count("getUserOrderIDStatus") == 1 }
        assertEquals("ORD9", sent("getUserOrderIDStatus").getString("orderid"))
        // Pressing back while the page is open checks the status once more, hides the page and
        // shows the retry dialog instead of closing the screen.
        screen.onBackPressedDispatcher.onBackPressed()
        waitUntil { dialogShows(R.id.retry) }
        assertEquals(2, count("getUserOrderIDStatus"))
        assertEquals(View.GONE, page.visibility)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun upiResultIsParsedAndAppNamed() {
        val screen = addCash()
        screen.findViewById<EditText>(R.id.addamount).setText("300")
        // The first case has its reference under ApprovalRefNo and a FAILURE status. An empty
        // response gives N/A fields and failed. No chosen package with a lowercase success gives
        // the generic app name. An unknown package is named by its last segment, capitalised, so
        // com.example.mywallet gives Mywallet.
        val cases = listOf(
            Triple("net.one97.paytm", "ApprovalRefNo=A9&Status=FAILURE&txnId=X2", listOf("X2", "A9", "failed", "Paytm")),
            Triple("com.example.mywallet", "", listOf("N/A", "N/A", "failed", "Mywallet")),
            Triple(null, "txnId=X3&Status=success", listOf("X3", "N/A", "success", "UPI_App")))
        for ((pkg, response, expected) in cases) {
            // Called directly to start a fresh chooser for each case.
            screen.payUsingUpi("300")
            val chooser = shadowOf(screen).nextStartedActivityForResult.intent
            // Seeding a stale value shows that onReceive replaces it even when no package is
            // given, since that case reports UPI_App.
            UpiReceiver.selectedPackageName = "stale"
            UpiReceiver().onReceive(context, Intent().apply { pkg?.let { putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName(it, "A")) } })
            val before = count("addPoint")
            shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, Intent().putExtra("response", response))
            waitUntil { count("addPoint") == before + 1 }
            val report = sent("addPoint")
            assertEquals(expected, listOf("trxn_id", "ref_no", "trxn_status", "appname").map { report.getString(it) })
            assertEquals("300", report.getString("amount"))
            assertTrue(dialogShows(if (expected[2] == "success") R.id.done else R.id.fail))
            waitUntil { text(screen, R.id.walletbalance) == "₹ 600" }
            // Clearing the balance text makes the next case wait for a fresh addPoint reply, since
            // every reply carries 600.
            screen.findViewById<TextView>(R.id.walletbalance).text = ""
        }
    }
}
