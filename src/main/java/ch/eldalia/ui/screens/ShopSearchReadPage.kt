/*
 * Reads the price of the product shown in a WebView and proposes it for validation through the
 * Compose states passed in. A known offer is looked up on a background dispatcher first. Then a
 * script scans the page's DOM for the most prominent price near the h1 title, plus a
 * struck-through price and a second visible price, and returns them as JSON. The callback decodes
 * that JSON, clears the reading flag, and fills info, pendingAlt and pending. A known price takes
 * precedence over anything read from the page.
 */
package ch.eldalia.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import ch.eldalia.data.net.Offer
import ch.eldalia.data.net.json
import ch.eldalia.ui.MainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlin.math.abs

/** Lit le produit affiché : prix de l'offre connue, sinon lecture de la page.
 * Propose le résultat pour validation. */
internal suspend fun shopSearchReadPage(
    w: WebView,
    vm: MainViewModel,
    raw: String,
    short: String,
    url: String,
    noPrice: String,
    reading: MutableState<Boolean>,
    info: MutableState<String?>,
    pendingAlt: MutableState<Double?>,
    pending: MutableState<Pair<String, Offer>?>,
) {
    // The lookup runs on Dispatchers.Default and finishes before the script is injected, so the
    // callback can use known without waiting.
    val known = withContext(Dispatchers.Default) { offer(vm, raw, short) }
    // Candidates come from price-like class or id selectors, then from short text elements with at
    // most 3 child elements that contain a currency pattern. A candidate is dropped if it is
    // invisible, inside header, nav, footer or suggestion blocks, longer than 30 characters, or
    // more than 1500px from the h1. The largest font wins, and a tie goes to the higher element. A
    // struck candidate is only reported if it lies within 300px of the winner, and
    // itemprop="price" overrides the winner. A second price is kept only at 85% of the winner's
    // font size or more: at 24px, 21px passes and 20px fails.
    val js = """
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
"""
    // The result arrives as a JSON string literal that wraps the script's JSON text, so it is
    // decoded twice. A null result or malformed JSON leaves dom null through runCatching.
    w.evaluateJavascript(js) { r ->
        val dom = runCatching { json.decodeFromString<DomPrice>(json.decodeFromString<String>(r!!)) }.getOrNull()
        // The flag is cleared before branching, so reading ends whether or not a price was found.
        reading.value = false
        when {
            // Prix connu : la page ne sert qu'à signaler un prix barré et à relever un écart,
            // proposé au choix.
            known != null && known.price != null -> {
                val price = known.price
                // The offer's own regular price wins. Otherwise the page's struck price is used
                // only if it exceeds the price by more than 0.009: with a price of 19.90, a struck
                // 19.90 is rejected and 24.90 is kept.
                val reg = known.regularPrice
                    ?: vm.c.offers.priceOf(dom?.regular)?.takeIf { it > price + 0.009 }
                info.value = null
                // The page's main price becomes the alternative only when it differs from the
                // known price by more than 0.009, which absorbs sub-cent floating-point noise.
                pendingAlt.value = vm.c.offers.priceOf(dom?.price)
                    ?.takeIf { abs(it - price) > 0.009 }
                // The known offer is kept as is, except that its regular price is replaced by reg.
                pending.value = url to known.copy(regularPrice = reg)
            }
            // Sans prix connu : lecture de la page (prix le plus visible).
            else -> {
                val price = vm.c.offers.priceOf(dom?.price)
                if (price == null) {
                    // With no readable price, only the message is set and pending keeps its
                    // previous value.
                    info.value = noPrice
                } else {
                    info.value = null
                    // The same tolerance as in the known-price branch applies: the struck price
                    // must exceed the page price, and the second price must differ from it.
                    val reg = vm.c.offers.priceOf(dom?.regular)?.takeIf { it > price + 0.009 }
                    val alt = vm.c.offers.priceOf(dom?.second)?.takeIf { abs(it - price) > 0.009 }
                    pendingAlt.value = alt // second prix bien visible proposé au choix
                    // The name falls back to the known offer's name, the currency falls back to
                    // "CHF" when normCurrency yields null, and stock status comes only from the
                    // known offer.
                    pending.value = url to Offer(
                        dom?.name ?: known?.name, price,
                        normCurrency(dom?.currency) ?: "CHF", known?.inStock, reg,
                    )
                }
            }
        }
    }
}
