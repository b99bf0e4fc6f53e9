package ch.eldalia.data.net

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.net.URI
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Lit une offre dans un vrai moteur de navigateur (Android WebView) qui exécute les scripts de la page.
 * Les balises cachées (JSON-LD / meta) sont lues d'abord, sinon le prix affiché. Chargement invisible,
 * une vue neuve par lecture.
 */
class WebOfferReader(private val context: Context, private val offers: OfferReader) {

    /** Lit l'offre d'une URL via le navigateur intégré ; null si rien n'est lu en [TIMEOUT_MS] ms. */
    suspend fun read(url: String, hint: String?): Offer? {
        offers.pace(url)
        return withTimeoutOrNull(TIMEOUT_MS) { withContext(Dispatchers.Main) { readOnMain(url, hint) } }
    }

    private suspend fun readOnMain(url: String, hint: String?): Offer? {
        val ready = CompletableDeferred<Unit>()
        val view = WebView(context.applicationContext)
        try {
            view.settings.javaScriptEnabled = true
            view.settings.domStorageEnabled = true
            view.settings.useWideViewPort = true
            view.settings.loadWithOverviewMode = true
            // Ôter le marqueur WebView de l'UA, accepter les cookies.
            view.settings.userAgentString = view.settings.userAgentString.replace("; wv", "")
            CookieManager.getInstance().setAcceptCookie(true)
            CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
            // Donne à la vue une taille fixe : non attachée, elle se rendrait à taille 0 et aucun élément
            // ne serait visible pour la lecture du prix.
            view.layout(0, 0, 1080, 2400)
            view.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, u: String) {
                    // Les cookies posés par la page sont écrits sur le disque avant de signaler le chargement.
                    CookieManager.getInstance().flush()
                    ready.complete(Unit)
                }
            }
            view.loadUrl(url)
            // Attend la fin du chargement, au plus 20 s : certaines pages n'y arrivent jamais.
            withTimeoutOrNull(20_000) { ready.await() }
            // Laisse les scripts de la page s'exécuter et les prix s'afficher.
            delay(2500)
            // Fermer le bandeau de consentement cookie en le refusant (ou en le retirant) pour qu'il ne
            // recouvre pas les prix. On ne clique que sur un bouton de refus.
            eval(
                view,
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
""",
            )
            // La page produit peut encore se rendre après le refus ; si le prix est absent, on relit un court moment.
            repeat(3) {
                read(view, hint)?.let { return it }
                delay(3000)
            }
            return null
        } finally {
            view.stopLoading(); view.destroy()
        }
    }

    private suspend fun read(w: WebView, hint: String?): Offer? {
        // 1) balises structurées cachées (prix exact)
        val markup = eval(w, """
(function(){
  var out = [];
  document.querySelectorAll('script[type="application/ld+json"]').forEach(function(s){
    out.push('<script type="application/ld+json">' + s.textContent + '</scr' + 'ipt>');
  });
  document.querySelectorAll('meta[property*="price"], meta[name*="price"], meta[itemprop], meta[property="og:title"], meta[property*="availability"]').forEach(function(m){
    out.push(m.outerHTML);
  });
  return out.join('\n');
})()
""")
        val structured = markup?.let { runCatching { offers.parse(json.decodeFromString<String>(it), hint) }.getOrNull() }
        if (structured?.price != null) return structured

        // 2) le prix tel qu'affiché, après exécution des scripts : éléments de prix visibles près du titre,
        //    hors en-tête, menus et blocs de suggestions.
        val lines = eval(w, """
(function(){
  function visible(e){ var r = e.getBoundingClientRect(); return r.width > 0 && r.height > 0; }
  function struck(e){
    for (var x = e, d = 0; x && x !== document.body; x = x.parentElement, d++) {
      if (x.tagName === 'DEL' || x.tagName === 'S' || x.tagName === 'STRIKE') return true;
      var s = getComputedStyle(x); if ((s.textDecorationLine || s.textDecoration || '').indexOf('line-through') >= 0) return true;
      // Classes : élément et proches parents seulement, mots entiers (« old » ≠ « bold »),
      // et sans les négations (« price--saving--no-old » = pas d'ancien prix)
      if (d > 3) continue;
      var c = (typeof x.className === 'string' ? x.className : '').replace(/(^|[\s_-])(no|not|without|sans|kein)[-_]+[a-z]+/gi, ' ');
      if (/(^|[\s_-])(old|strike|strikethrough|striked|was|before|regular|uvp|crossed|original|compare|compareat|instead)(?=$|[\s_-])/i.test(c)) return true;
    }
    return false;
  }
  // Hors de la fiche : en-tête, menus, pied de page, et blocs de suggestions (autres produits)
  function outside(e){
    return !!e.closest('header, nav, footer, aside, [role="navigation"], [class*="banner"], [class*="Banner"], ' +
      '[class*="recommend"], [class*="Recommend"], [class*="carousel"], [class*="Carousel"], [class*="slider"], [class*="Slider"], ' +
      '[class*="swiper"], [class*="related"], [class*="Related"], [class*="similar"], [class*="Similar"], [class*="teaser"], [class*="Teaser"], ' +
      '[class*="crossSell"], [class*="cross-sell"], [class*="upsell"]');
  }
  var num = /[0-9]{1,5}(['’][0-9]{3})*([.,]([0-9]{2}|–|-))?/;
  var cur = /(CHF|SFr\.?|Fr\.)\s*[0-9]|[0-9]\s*(CHF|\.–|\.-)/i;
  var h = document.querySelector('h1'); var name = h ? h.textContent.replace(/\s+/g, ' ').trim() : document.title;
  // Le prix du produit est près de son titre : les prix lointains (bas de page) sont écartés
  var hTop = h ? h.getBoundingClientRect().top + window.scrollY : null;
  var ip = document.querySelector('[itemprop="price"]');
  var ipPrice = null;
  if (ip) { var v = ip.getAttribute('content') || ip.textContent; if (v && num.test(v)) ipPrice = v.trim(); }
  var best = null, old = null, second = null;
  function consider(e, byText){
    if (!visible(e) || outside(e)) return;
    var t = (e.textContent || '').replace(/\s+/g, ' ').trim(); if (t.length > 30) return;
    if (byText && !cur.test(t)) return;
    var m = t.replace(/\s+/g, '').match(num); if (!m) return;
    var size = parseFloat(getComputedStyle(e).fontSize) || 0;
    var top = e.getBoundingClientRect().top + window.scrollY;
    if (hTop !== null && Math.abs(top - hTop) > 1500) return;
    // Devise écrite à côté du prix (élément ou parent proche)
    var near = t + ' ' + ((e.parentElement && e.parentElement.textContent.length < 80) ? e.parentElement.textContent : '');
    var cm = near.match(/(CHF|EUR|USD|GBP|€|£|US\s?\$)/);
    var c = { v: m[0], size: size, top: top, dec: /[.,]/.test(m[0]), cur: cm ? cm[1] : null };
    // Prix barré : prix normal, gardé à part
    if (struck(e)) { if (!old || size > old.size || (size === old.size && top < old.top)) old = c; return; }
    if (!best || size > best.size || (size === best.size && top < best.top)) { if (best && best.dec && best.v !== c.v) second = best; best = c; }
    else if (c.dec && c.v !== best.v && (!second || size > second.size)) second = c;
  }
  var cls = document.querySelectorAll('[class*="price"], [class*="Price"], [data-testid*="price"], [id*="price"], [class*="amount"], [class*="Amount"]');
  for (var i = 0; i < cls.length; i++) consider(cls[i], false);
  var all = document.body.querySelectorAll('span, div, p, strong, b, ins, data, bdi, h2, h3, h4');
  for (var j = 0; j < all.length; j++) { if (all[j].childElementCount <= 3) consider(all[j], true); }
  // Le prix barré retenu doit être proche du prix principal (même zone de la page)
  var regular = (best && old && Math.abs(old.top - best.top) < 300) ? old.v : null;
  var main = ipPrice || (best ? best.v : null);
  // Second prix bien visible, proposé au choix s'il diffère (même taille ou presque)
  var alt = (second && best && second.size >= best.size * 0.85 && second.v !== main) ? second.v : null;
  return JSON.stringify({ name: name, price: main, regular: regular, second: alt, currency: best ? best.cur : null });
})()
""") ?: return null
        val dom = runCatching { json.parseToJsonElement(json.decodeFromString<String>(lines)) as JsonObject }.getOrNull() ?: return null
        fun f(k: String): String? = runCatching { dom[k]?.jsonPrimitive?.contentOrNull }.getOrNull()
        val price = offers.priceOf(f("price")) ?: return null
        val currency = f("currency")?.trim()?.uppercase()?.let {
            when (it) {
                "EUR", "€" -> "EUR"
                "USD", "US$", "US $" -> "USD"
                "GBP", "£" -> "GBP"
                else -> "CHF"
            }
        } ?: "CHF"
        return Offer(
            name = f("name") ?: structured?.name,
            price = price,
            currency = currency,
            inStock = structured?.inStock,
            // Prix barré retenu seulement s'il est strictement au-dessus du prix.
            regularPrice = f("regular").let { offers.priceOf(it) }?.takeIf { it > price + 0.009 },
        )
    }

    private suspend fun eval(w: WebView, js: String): String? = suspendCoroutine { cont ->
        try { w.evaluateJavascript(js) { cont.resume(it) } } catch (e: Throwable) { cont.resume(null) }
    }

    companion object {
        private const val TIMEOUT_MS = 45_000L

        /** Domaines lus d'abord par le navigateur intégré. */
        private val WEB_FIRST = listOf(
            "smythstoys.com", "galaxus.ch", "digitec.ch", "interdiscount.ch",
            "coop.ch", "migros.ch", "kingjouet.com", "kingjouet.ch",
        )

        /** Vrai si l'hôte de l'URL est l'un de [WEB_FIRST] ou l'un de leurs sous-domaines. */
        fun webFirst(url: String): Boolean {
            val host = runCatching { URI(url).host }.getOrNull()?.lowercase()?.removePrefix("www.") ?: return false
            return WEB_FIRST.any { host == it || host.endsWith(".$it") }
        }
    }
}
