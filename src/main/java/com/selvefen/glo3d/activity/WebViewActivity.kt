/*
 * Shows the page named by the "url" extra in a WebView, with a progress bar that is visible while
 * each page loads. Callers build the intent with getIntent. If the extra is missing, the activity
 * finishes right after its layout is set. Screen keep-on behaviour comes from ScreenOnActivity.
 */
package com.selvefen.glo3d.activity

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.selvefen.glo3d.R

class WebViewActivity : ScreenOnActivity() {
    private lateinit var webView: WebView
    private lateinit var prgLoading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val url = this.intent?.getStringExtra("url")
        // Returning here leaves webView and prgLoading unassigned, so setupWebView must run only
        // after both findViewById calls.
        if (url == null) {
            finish()
            return
        }
        webView = findViewById(R.id.web_view)
        prgLoading = findViewById(R.id.prg_loading)
        setupWebView()
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                return true
            }

            // onPageStarted shows the bar and onPageFinished hides it, so each link or redirect
            // repeats the cycle.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                prgLoading.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                prgLoading.visibility = View.VISIBLE
            }
        }
        // Enables JavaScript so scripted pages can run, and allows zooming.
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(true)
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isScrollbarFadingEnabled = true
    }

    companion object {
        fun getIntent(activity: AppCompatActivity, url: String): Intent {
            val intent = Intent(activity, WebViewActivity::class.java)
            intent.putExtra("url", url)
            return intent
        }
    }

}
