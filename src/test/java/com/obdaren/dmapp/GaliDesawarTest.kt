/*
 * Tests the game menu and its bid screen. The menu shows the game name and balance, opens the bid
 * screen with the chosen bet type as its Tag, and sends demo accounts to DemoDashboard. On the bid
 * screen, bids are checked, collected as rows with a running count and total, removed by their
 * cross, and sent together in one submit whose reply sets the new balance. Failed submits keep the
 * batch. The shared AppTest helpers cover refusals before the account loads and empty or zero
 * balances.
 */
package com.obdaren.dmapp

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.obdaren.dmapp.Dashboard.DemoDashboard
import com.obdaren.dmapp.GaliDesawar.GaliDesawarAddBid
import com.obdaren.dmapp.GaliDesawar.GaliDesawarGame

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GaliDesawarTest : AppTest() {

    /**
     * The menu reads its game name from Gamename, while the bid screen it starts receives
     * GameName.
     */
    private fun menu() = Robolectric.buildActivity(GaliDesawarGame::class.java,
        Intent(context, GaliDesawarGame::class.java).putExtra("Gamename", "Delhi")).setup().get()

    private fun bidScreen(tag: String) = bidScreen(GaliDesawarAddBid::class.java, tag)

    @Test
    fun menuShowsGameAndBalanceAndOpensEachBetType() {
        // Each case uses a fresh menu, since the click finishes it.
        for ((id, title, tag) in listOf(Triple(R.id.left_digit, "Left Digit", "leftdigit"),
                Triple(R.id.right_digit, "Right Digit", "rightdigit"), Triple(R.id.jodi_digit, "Jodi Digit", "jodidigit"))) {
            val menu = menu()
            assertEquals("Delhi", text(menu, R.id.gamename))
            waitUntil { text(menu, R.id.wallet_amount) == "500" }
            menu.findViewById<View>(id).performClick()
            assertTrue(menu.isFinishing)
            val started = shadowOf(menu).nextStartedActivity
            assertEquals(listOf("Delhi", title, tag), listOf("GameName", "Title", "Tag").map { started.getStringExtra(it) })
            assertEquals(GaliDesawarAddBid::class.java.name, started.component!!.className)
        }
        // A user_demo of 1 makes the menu finish and open DemoDashboard as soon as the account
        // reply arrives.
        reply("checkUserAccount", account(demo = "1"))
        val menu = menu()
        waitUntil { menu.isFinishing }
        assertTrue(opened(menu) is DemoDashboard)
    }

    @Test
    fun bidsAreAddedAndSubmittedFromTheMenu() {
        val menu = menu()
        menu.findViewById<View>(R.id.left_digit).performClick()
        val screen = opened(menu)
        waitUntil { text(screen, R.id.wallet_amount) == "500" }
        // The title joins the game name and the bet title, and trailing padding is trimmed before
        // comparing.
        assertEquals("Delhi   >  Left Digit", text(screen, R.id.gamename).trimEnd())
        val today = Date()
        // The date line is the weekday's first three letters, a space, then day-month-year in the
        // default locale.
        assertEquals(SimpleDateFormat("EEEE", Locale.getDefault()).format(today).substring(0, 3) + " " +
            SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault()).format(today), text(screen, R.id.current_date))
        addBid(screen, "5", "50")
        addBid(screen, "7", "30")
        val list = screen.findViewById<LinearLayout>(R.id.list)
        assertEquals(listOf("5", "50", text(screen, R.id.gamename)), row(list, 0))
        assertEquals("2 Bids", text(screen, R.id.no_of_bids))
        // 50 + 30 gives 80 points in use.
        assertEquals("80 Points use", text(screen, R.id.total))

        reply("submitGalidesawarMultipleBid", """{"status":"success","message":"Bid placed","walletbalance":"420"}""")
        screen.findViewById<View>(R.id.bid_submit).performClick()
        waitUntil { text(screen, R.id.wallet_amount) == "420" }
        val body = sent("submitGalidesawarMultipleBid")
        assertEquals(listOf("key7", "app", "m1", "7", "3", "leftdigit"),
            listOf("apikey", "appkey", "mid", "userid", "gameid", "game_type").map { body.getString(it) })
        // Bids go out in entry order as digit and point strings, with game_type set to the tag.
        assertEquals("""[{"digit":"5","point":"50"},{"digit":"7","point":"30"}]""", body.getJSONArray("bid").toString())
        assertEquals("Bid placed", snackbar(screen))
        // The reply's walletbalance is stored in the preferences, and the sent rows are cleared.
        assertEquals("420", pref("walletbalance"))
        assertEquals(0, list.childCount)
    }

    @Test
    fun addBidChecksItsRulesInOrder() {
        val screen = bidScreen("rightdigit")
        // The checks run in this order: points present, at least the 10 minimum, at most the 1000
        // maximum, digit present, within the 500 balance, and a digit valid for the tag. Where a
        // case breaks two rules, the earlier rule is reported, as 600 points with digit 12 shows;
        // 12 alone is then refused as a right digit.
        val cases = listOf(
            Triple("", "5", "Enter points"), Triple("5", "", "Minimum bid point10"),
            Triple("1001", "", "Maximum bid point1000"), Triple("10", "", "Enter digit"),
            Triple("600", "12", "Wallet doesn't have sufficient points"), Triple("10", "12", "Please enter valid digit"))
        for ((points, digit, message) in cases) {
            addBid(screen, digit, points)
            // An error may appear in either error field or as a snackbar, so all three are
            // gathered.
            ShadowLooper.idleMainLooper()
            val shown = listOf(R.id.point_error, R.id.digit_error).map { screen.findViewById<TextView>(it) }
                .filter { it.visibility == View.VISIBLE }.map { it.text.toString() } + listOfNotNull(snackbar(screen))
            assertTrue("$message in $shown", message in shown)
            // Hiding the error fields keeps one case's message from satisfying the next.
            listOf(R.id.point_error, R.id.digit_error).forEach { screen.findViewById<View>(it).visibility = View.GONE }
        }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.text2).visibility)
        assertEquals(0, screen.findViewById<LinearLayout>(R.id.list).childCount)

        // CheckUserAccount is callable on the bid screen, so the helper can rerun the account
        // check for each new balance.
        emptyOrZeroWalletRefuses(screen, "3") { screen.CheckUserAccount() }
    }

    @Test
    fun jodiDigitsMustBeTwoDigitsAndRowsCanBeRemoved() {
        val screen = bidScreen("jodidigit")
        addBid(screen, "7", "20")
        // A jodi bid needs two digits, so 7 is refused and 07 accepted.
        assertEquals("Please enter valid digit", text(screen, R.id.digit_error))
        addBid(screen, "07", "20")
        addBid(screen, "99", "35")
        val list = screen.findViewById<LinearLayout>(R.id.list)
        assertEquals("55 Points use", text(screen, R.id.total))
        // Removing the first row takes its points out of the total, 55 − 20 = 35, and leaves 99 as
        // the first row.
        list.getChildAt(0).findViewById<View>(R.id.cross2).performClick()
        assertEquals("1 Bids", text(screen, R.id.no_of_bids))
        assertEquals("35 Points use", text(screen, R.id.total))
        assertEquals("99", row(list, 0)[0])
        list.getChildAt(0).findViewById<View>(R.id.cross2).performClick()
        assertEquals(0, list.childCount)
        // With no rows left, the count, the total and the submit button are hidden.
        listOf(R.id.no_of_bids, R.id.total, R.id.bid_submit).forEach { assertEquals(View.GONE, screen.findViewById<View>(it).visibility) }
    }

    @Test
    fun submitNeedsTheBalanceAndShowsARefusal() {
        val screen = bidScreen("leftdigit")
        // Two bids of 300 need 600, more than the 500 balance, so submit is refused before any
        // request.
        addBid(screen, "1", "300")
        addBid(screen, "2", "300")
        screen.findViewById<View>(R.id.bid_submit).performClick()
        waitUntil { snackbar(screen) == "Wallet doesn't have sufficient points" }
        assertEquals(0, count("submitGalidesawarMultipleBid"))

        // Removing the second row leaves 300, within the balance, so the failure cases reach the
        // server.
        screen.findViewById<LinearLayout>(R.id.list).getChildAt(1).findViewById<View>(R.id.cross2).performClick()
        failedSubmitsKeepTheBatch(screen, "submitGalidesawarMultipleBid")
        // Only the remaining bid was sent.
        assertEquals(1, sent("submitGalidesawarMultipleBid").getJSONArray("bid").length())
    }

    @Test
    fun addBidWaitsForTheAccount() = addBidWaitsForTheAccount(GaliDesawarAddBid::class.java, "leftdigit", "5")
}

