/*
 * Tests WebViewActivity, which loads its "chart_url" extra into a WebView. The tests cover
 * swipe-to-refresh, back navigation through the page history, how the WebViewClient routes links
 * by scheme, and closing when the URL is missing. Shadows stand in for the parts a test cannot
 * touch directly.
 */
package com.obdaren.dmapp

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obdaren.dmapp.Utils.WebViewActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebViewActivityTest : AppTest() {

    /**
     * The url may be null, which stores a null String extra.
     */
    private fun open(url: String?) = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent(context, WebViewActivity::class.java).putExtra("chart_url", url)).setup().get()

    @Test
    fun showsChartUrlRefreshesAndStepsBack() {
        val screen = open("http://charts.test/day")
        val page = shadowOf(screen.findViewById<WebView>(R.id.webView))
        assertEquals("http://charts.test/day", page.lastLoadedUrl)
        val refresh = screen.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // The refresh listener is only reachable through the private mListener field. Calling
        // onRefresh() directly plays the part of a swipe.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, page.reloadInvocations)

        // The shadow's canGoBack decides back: when it is true, back steps the page back and the
        // screen stays open. When it is false, back finishes the screen.
        page.setCanGoBack(true)
        screen.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(screen.isFinishing)
        page.setCanGoBack(false)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun webLinksLoadInPlaceAndOtherSchemesGoToTheirApp() {
        val screen = open("http://charts.test/day")
        val page = screen.findViewById<WebView>(R.id.webView)
        // Builds a minimal request, so the client's shouldOverrideUrlLoading can be called with
        // any URL.
        fun follow(url: String) = shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // false means the WebView loads the https link itself.
        assertFalse(follow("https://charts.test/week"))
        // true means the client handled the tel link by starting a VIEW intent.
        assertTrue(follow("tel:5550100"))
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "tel:5550100", dial.action to dial.dataString)
        // The page is still the first URL, because the client did not load either link itself.
        assertEquals("http://charts.test/day", shadowOf(page).lastLoadedUrl)
    }

    @Test
    fun missingOrEmptyUrlClosesWithToast() {
        // A null extra and an empty one are treated the same way.
        for (url in listOf(null, "")) {
            assertTrue(open(url).isFinishing)
            assertEquals("URL is empty", ShadowToast.getTextOfLatestToast())
        }
    }
}
