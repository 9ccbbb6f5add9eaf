/*
 * Shows a web page whose address comes in the "chart_url" extra of the starting intent, in a
 * WebView wrapped in a pull-to-refresh layout. onCreate binds the views, configures the WebView,
 * then loads the URL. The WebViewClient callbacks turn the refresh spinner on when a page starts
 * and off when it finishes or fails. Pulling down reloads the current page, and Back steps through
 * the WebView's history before it closes the screen.
 */
package com.obdaren.dmapp.Utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.obdaren.dmapp.R

class WebViewActivity : AppCompatActivity() {

    private lateinit var myWebView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        // Both lateinit fields are read in setupWebView, so binding must come first; reading
        // either one earlier throws UninitializedPropertyAccessException.
        initViews()
        setupWebView()

        val url = intent.getStringExtra("chart_url")

        // A missing or empty extra closes the screen right after the toast, so no blank WebView is
        // left showing.
        if (!url.isNullOrEmpty()) {
            myWebView.loadUrl(url)
        } else {
            Toast.makeText(this, "URL is empty", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun initViews() {
        myWebView = findViewById(R.id.webView)
        swipeRefreshLayout = findViewById(R.id.refreshLayout)

        swipeRefreshLayout.setOnRefreshListener {
            // Reload repeats the current page, and the spinner that the pull gesture started is
            // cleared again by onPageFinished or onReceivedError.
            myWebView.reload()
        }
    }

    private fun setupWebView() {
        val webSettings: WebSettings = myWebView.settings
        // Pages that run scripts or keep data in DOM storage (localStorage) only work with these
        // two settings on.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Together with useWideViewPort, this lays the page out at its own viewport width and then
        // zooms out so that width fits the screen.
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = false
        webSettings.setSupportZoom(true)
        // Used only for pages that declare no encoding of their own.
        webSettings.defaultTextEncodingName = "utf-8"

        myWebView.webViewClient = object : WebViewClient() {

            // Web links, redirects included, load in this same WebView, which keeps one history
            // entry per page. Other schemes, such as phone or mail, go to the app that handles them.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url ?: return false
                // Returning false lets the WebView load web URLs itself.
                if (url.scheme == "http" || url.scheme == "https") return false
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@WebViewActivity, "No app can open this link", Toast.LENGTH_SHORT).show()
                }
                // True means the WebView never tries to load a non-web URL, even when no app could
                // take it.
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                swipeRefreshLayout.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefreshLayout.isRefreshing = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // This fires for failing images and scripts as well, so the spinner stops, but the
                // toast is limited to the page itself.
                swipeRefreshLayout.isRefreshing = false
                if (request?.isForMainFrame == true) {
                    Toast.makeText(
                        this@WebViewActivity,
                        "Failed to load page",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    override fun onBackPressed() {
        // With no history left, the default Back behaviour finishes the activity.
        if (myWebView.canGoBack()) {
            myWebView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
