/*
 * Runs one screen of the app outside a device, for trying it by hand. launch() first seeds the
 * "gameapp" preferences, then builds the screen, then pumps the main looper. After that it walks
 * the view tree recursively through show() and drains the queue of screens that were started.
 */
package com.obdaren.dmapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/**
 * Launch example, not a test (surefire's default pattern leaves it out): does the host's part for
 * one screen. It stores the session that a login would have stored, starts the screen with the
 * given extras against the server (the stub server of stubs/ by default), runs the main looper
 * while the replies arrive, then prints the screen's texts and the screens that it started.
 *
 *   mvn -q test -Dtest=Launch -Dscreen=GaliDesawar.GaliDesawarGame -Dprefs=userid=1,apikey=key1 -Dextras=Gamename=Delhi
 */
@RunWith(RobolectricTestRunner::class)
class Launch {

    /**
     * Splits a comma-separated system property into key/value pairs. Only the first '=' separates
     * a pair, so "a=b=c" gives a to "b=c". Entries without '=' are dropped, and an unset property
     * yields an empty list.
     */
    private fun pairs(name: String) = System.getProperty(name, "").split(',').filter { '=' in it }
        .map { it.substringBefore('=') to it.substringAfter('=') }

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("gameapp", Context.MODE_PRIVATE).edit()
        pairs("prefs").forEach { prefs.putString(it.first, it.second) }
        // commit() writes synchronously, so the session is stored before the screen's creation
        // reads it.
        prefs.commit()
        // The property names a class below com.obdaren.dmapp, with its package joined by a dot:
        // "Wallet.Wallet" resolves to com.obdaren.dmapp.Wallet.Wallet. An unknown name throws
        // ClassNotFoundException.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName("com.obdaren.dmapp." + System.getProperty("screen", "Wallet.Wallet")) as Class<Activity>
        val intent = Intent(app, screen)
        // Every extra is put as a String.
        pairs("extras").forEach { intent.putExtra(it.first, it.second) }
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // Four seconds for the replies, while the screen's clock moves one: a snackbar stays in view.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            // The real sleep lets background network threads post their replies, which the next
            // idleFor then runs on the main thread.
            Thread.sleep(100)
        }
        println("== ${screen.simpleName}" + if (activity.isFinishing) " (closed)" else "")
        show(activity.window.decorView)
        while (true) {
            // nextStartedActivity removes the intent it returns, so this loop prints each started
            // screen once, in order, and stops at null.
            val started = shadowOf(activity).nextStartedActivity ?: break
            // Implicit intents have no component, so the whole intent is printed instead.
            println("started: " + (started.component?.className ?: started.toString()))
        }
    }

    /** Prints the texts and web pages, those in hidden sections (such as Add_Cash's offline one) marked so. */
    private fun show(view: View) {
        // isShown is false when this view or any of its ancestors is not visible.
        val mark = if (view.isShown) "" else "(hidden) "
        // Buttons and edit fields are TextViews, so they print through the first branch. A WebView
        // is matched before ViewGroup, so its children are not walked. For a web page, a URL given
        // to loadUrl wins over data given to loadDataWithBaseURL.
        when (view) {
            is TextView -> if (view.text.isNotEmpty()) println(mark + view.text)
            is WebView -> shadowOf(view).run { (lastLoadedUrl ?: lastLoadDataWithBaseURL?.data)?.let { println(mark + "web page: " + it) } }
            is ViewGroup -> for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
    }
}
