/*
 * After each page load, this client saves cookies and then schedules timed scripts on the web
 * view. Consent dismissal runs at 1.2 s and again at 3.5 s, a pending search autofill runs at 1.5
 * s, and an optional page read runs at 2.5 s. The caller owns the three atomic holders and shares
 * them with this client. The caller arms a request by setting a query or the read flag. This
 * client consumes each request with getAndSet, so one request acts on only one page load.
 */
package ch.eldalia.ui.screens

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

// Clears blocking consent popups, autofills the next search and optionally
// reads the page when the embedded shop page loads.
internal class ShopSearchWebViewClient(
    private val autofill: AtomicReference<String?>,
    private val readAfterLoad: AtomicBoolean,
    private val readRef: AtomicReference<(() -> Unit)?>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // Persist the cookies written by the page.
        CookieManager.getInstance().flush()
        // With a null view the method stops after the flush, so no script or delayed task is
        // scheduled.
        val wv = view ?: return
        // Dismiss blocking consent popups: click a reject button, otherwise
        // remove the known consent containers.
        fun dismissConsent() = wv.evaluateJavascript(
            """
            (function(){
              var re = /(tout refuser|refuser|uniquement (les )?(cookies )?n[ée]cessaires|n[ée]cessaires uniquement|continuer sans accepter|alle ablehnen|ablehnen|nur notwendige|reject all|reject|deny|decline)/i;
              var zone = '[id*="consent"],[class*="consent"],[id*="cookie"],[class*="cookie"],[id*="Cookie"],[class*="Cookie"],[id*="cmp"],[class*="cmp"],[id*="privacy"],[class*="privacy"],[role="dialog"],[aria-modal="true"]';
              function click(root, inZone){
                var b = root.querySelectorAll('button, [role="button"], a');
                for (var i = 0; i < b.length; i++) {
                  var t = ((b[i].textContent || '') + ' ' + (b[i].getAttribute('aria-label') || '')).trim();
                  if (t.length < 60 && re.test(t) && (!inZone || b[i].closest(zone))) { b[i].click(); return true; }
                }
                return false;
              }
              var hosts = ['#usercentrics-root', '#usercentrics-cmp-ui', '#cmpwrapper', '#didomi-host'];
              for (var j = 0; j < hosts.length; j++) {
                var h = document.querySelector(hosts[j]);
                if (h && h.shadowRoot) {
                  var deny = h.shadowRoot.querySelector('[data-testid="uc-deny-all-button"]');
                  if (deny) { deny.click(); return 'deny'; }
                  if (click(h.shadowRoot, false)) return 'clicked';
                }
              }
              if (click(document, true)) return 'clicked';
              var n = 0;
              ['#usercentrics-root', '#usercentrics-cmp-ui', '#onetrust-consent-sdk', '#CybotCookiebotDialog', '#didomi-host', '#cmpwrapper', '#sp_message_container']
                .forEach(function(s){ document.querySelectorAll(s).forEach(function(e){ e.remove(); n++; }); });
              if (n) { document.documentElement.style.overflow = 'auto'; document.body.style.overflow = 'auto'; }
              return n ? 'removed' : 'none';
            })()
            """.trimIndent(), null
        )
        // The second attempt catches popups injected after the first one. The script returns a
        // status string, but the callback is null, so the outcome is ignored and both attempts
        // always run.
        wv.postDelayed({ dismissConsent() }, 1200)
        wv.postDelayed({ dismissConsent() }, 3_500)
        // The query is taken and cleared atomically, so later page loads do not refill the box. It
        // is filled at 1.5 s, after the first consent attempt.
        autofill.getAndSet(null)?.let { query ->
            wv.postDelayed({ wv.evaluateJavascript(fillSearchJs(query), null) }, 1_500)
        }
        // Read the rendered page once after loading, if requested.
        if (readAfterLoad.getAndSet(false)) {
            // The callback is read when the task runs, not when it is scheduled. If it is null at
            // that point, the read is skipped even though the flag was already cleared.
            wv.postDelayed({ readRef.get()?.invoke() }, 2_500)
        }
    }
}
