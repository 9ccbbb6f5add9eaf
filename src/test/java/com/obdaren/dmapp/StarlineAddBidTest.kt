/*
 * Drives StarlineAddBid, opened with a game-type tag, through AppTest's helpers against stubbed
 * replies. Bids are typed and added to an on-screen list, and the submit button sends the whole
 * list as one request. The tests then check the request body and how the screen looks after the
 * reply. Further tests cover the validation rules for each tag, refusal on an empty wallet, failed
 * submits and waiting for the account.
 */
package com.obdaren.dmapp

import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout

import com.obdaren.dmapp.Starline.StarlineAddBid

import org.junit.Assert.assertEquals
import org.junit.Test

class StarlineAddBidTest : AppTest() {

    /**
     * Fixes the screen class, so each test passes only the game-type tag.
     */
    private fun bidScreen(tag: String) = bidScreen(StarlineAddBid::class.java, tag)

    @Test
    fun panaBidsAreAddedAndSubmitted() {
        val screen = bidScreen("singlepana")
        assertEquals("Enter Pana", text(screen, R.id.tv_digit))
        assertEquals("Enter Pana", screen.findViewById<AutoCompleteTextView>(R.id.et_digit).hint)
        addBid(screen, "128", "20")
        val list = screen.findViewById<LinearLayout>(R.id.list)
        // A row reads digit, points, then the game name shown in the screen's header.
        assertEquals(listOf("128", "20", text(screen, R.id.gamename)), row(list, 0))
        assertEquals("20 Points use", text(screen, R.id.total))

        // The reply is registered before the click, so the stub answers this submit.
        reply("submitStarlineMultipleBid", """{"status":"success","message":"Bid placed","walletbalance":"480"}""")
        screen.findViewById<View>(R.id.bid_submit).performClick()
        // The reply arrives asynchronously, so the test waits for the wallet label to change
        // before checking the request.
        waitUntil { text(screen, R.id.wallet_amount) == "480" }
        val body = sent("submitStarlineMultipleBid")
        assertEquals("singlepana", body.getString("game_type"))
        // Digit and point are sent as strings inside the bid array.
        assertEquals("""[{"digit":"128","point":"20"}]""", body.getJSONArray("bid").toString())
        assertEquals("Bid placed", snackbar(screen))
        assertEquals("480", pref("walletbalance"))
        // A successful submit empties the list of bids.
        assertEquals(0, list.childCount)
    }

    @Test
    fun eachTagAcceptsOnlyItsOwnList() {
        // Each triple holds a tag, a value the tag must reject and one it must accept.
        for ((tag, rejected, accepted) in listOf(Triple("singledigit", "10", "4"),
                Triple("doublepana", "123", "112"), Triple("triplepana", "112", "555"))) {
            val screen = bidScreen(tag)
            addBid(screen, rejected, "20")
            assertEquals("Please enter valid digit", text(screen, R.id.digit_error))
            addBid(screen, accepted, "20")
            // The accepted bid sits at row 0, which shows the rejected one was never added.
            assertEquals(listOf(accepted, "20", text(screen, R.id.gamename)), row(screen.findViewById(R.id.list), 0))
        }
    }

    @Test
    fun emptyOrZeroWalletRefusesTheBid() {
        val screen = bidScreen("singledigit")
        emptyOrZeroWalletRefuses(screen, "4") { screen.CheckUserAccount() }
    }

    @Test
    fun failedSubmitsKeepTheBatch() {
        val screen = bidScreen("doublepana")
        addBid(screen, "112", "20")
        // The batch holds one bid before the failing submits.
        failedSubmitsKeepTheBatch(screen, "submitStarlineMultipleBid")
    }

    /**
     * Delegates to the shared helper, with the screen class, a tag and a digit that tag accepts.
     */
    @Test
    fun addBidWaitsForTheAccount() = addBidWaitsForTheAccount(StarlineAddBid::class.java, "singledigit", "4")
}
