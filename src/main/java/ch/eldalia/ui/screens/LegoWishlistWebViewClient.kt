/*
 * Flushes the shared cookie store to persistent storage each time the web view finishes loading a
 * page.
 */
package ch.eldalia.ui.screens

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

// Persists cookies after every page load.
internal open class LegoWishlistWebViewClient : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        CookieManager.getInstance().flush()
    }
}
