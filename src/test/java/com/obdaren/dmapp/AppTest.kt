/*
 * Base for the screen tests. Before each test it starts a MockWebServer, points
 * SharedPrefUtils.baseUrl at it, seeds the gameapp preferences with a session and a default
 * account reply, and empties the Material snackbar queue. The dispatcher records each request's
 * call name and body and answers from the replies map, so tests script replies with reply and
 * disconnect, then inspect the traffic with sent and count. waitUntil pumps the main looper while
 * OkHttp delivers replies on its own threads. The bid helpers hold checks shared by the game
 * tests.
 */
package com.obdaren.dmapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.obdaren.dmapp.Utils.SharedPrefUtils

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Runs the screens against a MockWebServer that answers each API call by its name, with a signed-in
 * session in the preferences.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val server = MockWebServer()
    /**
     * Tests write these on the main thread while the dispatcher reads them on the server's thread,
     * hence the concurrent map. requests is copy-on-write for the same reason.
     */
    val replies = ConcurrentHashMap<String, MockResponse>()
    val requests = CopyOnWriteArrayList<Pair<String, String>>()
    val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // The call name is the last path segment, which matches the API method's path, so
                // one map entry serves every request of that call.
                val call = request.path!!.substringAfterLast('/')
                requests.add(call to request.body.readUtf8())
                // A call without a scripted reply gets a 404.
                return replies[call] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // The trailing slash is dropped because ApiClient appends its own path starting with a
        // slash.
        SharedPrefUtils.baseUrl = server.url("/").toString().trimEnd('/')
        // commit writes synchronously, so screens created next read the session at once.
        context.getSharedPreferences("gameapp", Context.MODE_PRIVATE).edit()
            .putString("userid", "7").putString("apikey", "key7").putString("appkey", "app")
            .putString("mid", "m1").putString("gameid", "3").putString("whatsapp", "9990001111").commit()
        reply("checkUserAccount", account())
        // The snackbar queue outlives each test's screens: a snackbar left showing would hold back the next.
        val queue = Class.forName("com.google.android.material.snackbar.SnackbarManager")
        // getInstance is private, hence the accessibility change. Both queue slots are then nulled
        // on that singleton.
        val manager = queue.getDeclaredMethod("getInstance").apply { isAccessible = true }.invoke(null)
        for (field in listOf("currentSnackbar", "nextSnackbar")) {
            queue.getDeclaredField(field).apply { isAccessible = true }.set(manager, null)
        }
    }

    @After
    fun stopServer() {
        server.shutdown()
    }

    fun reply(call: String, body: String, code: Int = 200) {
        replies[call] = MockResponse().setResponseCode(code).setBody(body)
    }

    fun disconnect(call: String) {
        // The request is still recorded and counted, then the connection drops, so the client's
        // failure path runs. The tests expect Fail for that.
        replies[call] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
    }

    /**
     * The defaults give a 500 balance, a non-demo user, deposit limits of 100 to 5000, bid limits
     * of 10 to 1000 and the UPI merchant details. The balance is inserted as given, so an empty
     * string yields an empty walletbalance.
     */
    fun account(balance: String = "500", demo: String = "0") =
        """{"status":"success","data":{"0":{"walletbalance":"$balance","user_demo":"$demo"},
           "appsetting":{"0":{"min_deposit":"100","max_deposit":"5000","min_bid":"10","max_bid":"1000",
           "upi_id":"pay@bank","merchantname":"Shop","merchantcode":"5411"}}}}"""

    /** The body of the last request of this call. */
    fun sent(call: String) = JSONObject(requests.last { it.first == call }.second)

    fun count(call: String) = requests.count { it.first == call }

    /** Runs the main looper until the condition holds, as replies arrive from the server. */
    fun waitUntil(condition: () -> Boolean) {
        // The deadline is ten seconds of wall-clock time, since replies come over real sockets
        // rather than through the looper.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            // Each round runs 50 ms of main-looper tasks, then sleeps briefly so OkHttp's threads
            // can post their callbacks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        // A final idle runs whatever the awaited reply queued behind it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The newest snackbar's text. */
    fun snackbar(activity: Activity): String? {
        var text: String? = null
        fun walk(view: View) {
            // A depth-first walk of the decor view in which a later match overwrites an earlier
            // one. It returns the last snackbar text in view order, or null when none is shown.
            if (view.id == com.google.android.material.R.id.snackbar_text) text = (view as TextView).text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return text
    }

    /** Opens the screen that this one started last, as the host would. */
    @Suppress("UNCHECKED_CAST")
    fun opened(from: Activity): Activity {
        // nextStartedActivity removes the intent from the queue, so each start can be opened once.
        // When nothing was started, this fails on the null intent.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    fun pref(key: String) = context.getSharedPreferences("gameapp", Context.MODE_PRIVATE).getString(key, null)

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * These are the extras the game menu passes: GameName, Title and Tag, as GaliDesawarTest
     * checks.
     */
    private fun <T : Activity> openBidScreen(screen: Class<T>, tag: String): T = Robolectric.buildActivity(screen,
        Intent(context, screen).putExtra("GameName", "Delhi").putExtra("Title", "T").putExtra("Tag", tag)).setup().get()

    /** A bid screen of the tag, once its account check has been shown. */
    fun <T : Activity> bidScreen(screen: Class<T>, tag: String): T {
        val activity = openBidScreen(screen, tag)
        // 500 is the default account balance, so this waits for the first account reply.
        waitUntil { text(activity, R.id.wallet_amount) == "500" }
        return activity
    }

    /** Before an account check has succeeded, a bid is refused with a message. */
    fun addBidWaitsForTheAccount(screen: Class<out Activity>, tag: String, digit: String) {
        // With the account check dropped, the screen shows Fail and has no balance. An otherwise
        // valid bid is then refused and no row is added.
        disconnect("checkUserAccount")
        val activity = openBidScreen(screen, tag)
        waitUntil { snackbar(activity) == "Fail" }
        addBid(activity, digit, "20")
        waitUntil { snackbar(activity) == "Wallet not loaded" }
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.list).childCount)
    }

    /** A refusal, a server error, a lost connection and no network each say so and leave the batch to send again. */
    fun failedSubmitsKeepTheBatch(screen: Activity, call: String) {
        // Each case pairs a setup with the snackbar it must produce. A failed status shows the
        // server's message, an HTTP 500 the generic response error, a dropped connection Fail, and
        // a missing network No Internet!!. Each setup stays in force for the later cases.
        val cases = listOf(
            Runnable { reply(call, """{"status":"failed","message":"Betting is closed"}""") } to "Betting is closed",
            Runnable { reply(call, "{}", 500) } to "Response 200 Error",
            Runnable { disconnect(call) } to "Fail",
            Runnable { shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null) } to "No Internet!!")
        for ((setUp, message) in cases) {
            setUp.run()
            screen.findViewById<View>(R.id.bid_submit).performClick()
            waitUntil { snackbar(screen) == message }
            // After each failure the rows, the submit button and the bid count stay visible, the
            // button stays enabled and the inputs stay editable.
            for (id in listOf(R.id.list, R.id.bid_submit, R.id.no_of_bids)) assertEquals(message, View.VISIBLE, screen.findViewById<View>(id).visibility)
            assertTrue(message, screen.findViewById<View>(R.id.bid_submit).isEnabled)
            for (id in listOf(R.id.et_digit, R.id.point)) assertTrue(message, screen.findViewById<View>(id).isFocusableInTouchMode)
        }
        // No failure changed the balance shown.
        assertEquals("500", text(screen, R.id.wallet_amount))
    }

    fun addBid(screen: Activity, digit: String, points: String) {
        screen.findViewById<EditText>(R.id.et_digit).setText(digit)
        screen.findViewById<EditText>(R.id.point).setText(points)
        screen.findViewById<View>(R.id.add_bid).performClick()
    }

    /** An empty, then a zero balance, each brought by the screen's account check, refuses the bid. */
    fun emptyOrZeroWalletRefuses(screen: Activity, digit: String, checkAccount: () -> Unit) {
        // Both an empty and a 0 balance must refuse the bid. Each comes in through a fresh account
        // reply fetched by the screen's own check.
        for (balance in listOf("", "0")) {
            reply("checkUserAccount", account(balance = balance))
            checkAccount()
            waitUntil { text(screen, R.id.wallet_amount) == balance }
            // Hiding text2 first lets the assertion below prove that the refusal shows it again.
            screen.findViewById<View>(R.id.text2).visibility = View.GONE
            addBid(screen, digit, "20")
            waitUntil { snackbar(screen) == "No sufficiet balance in wallet" }
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.text2).visibility)
        }
        assertEquals(0, screen.findViewById<LinearLayout>(R.id.list).childCount)
    }

    /** A bid row's digit, points and game texts. */
    fun row(list: LinearLayout, index: Int) = listOf(R.id.digit, R.id.points, R.id.game_type)
        .map { list.getChildAt(index).findViewById<TextView>(it).text.toString() }
}
