"""Stands in for the shops and the small lookup services: LEGO.com product pages
(https://www.lego.com/<locale>/product/<n>, JSON-LD Product + Offer and featuresText), one shop with
JSON-LD prices (https://shop.eldalia.test/p/<set>; a POST of price=&stock= changes its offer), the
exchange-rate API (https://api.frankfurter.app/latest), the UPCitemdb trial lookup
(https://api.upcitemdb.com/prod/trial/lookup) and the minifig catalogue
(https://minifig-catalog.example/api/...). Everything is computed from data.json."""
import datetime
import hashlib
import html
import json

from stub import DATA, SETS, H, J, known, lock, money, state, theme_path

HOSTS = ('www.lego.com', 'shop.eldalia.test', 'api.frankfurter.app', 'api.upcitemdb.com', 'minifig-catalog.example')
COUNTRY_CUR = {'ch': 'CHF', 'us': 'USD', 'gb': 'GBP', 'ca': 'CAD'}
SCHEMA = 'https://schema.org/'


def ld(obj):
    return f'<script type="application/ld+json">{json.dumps(obj, ensure_ascii=False)}</script>'


def handle(req):
    if req.host == 'www.lego.com':
        return lego(req)
    if req.host == 'shop.eldalia.test':
        return shop(req)
    if req.host == 'api.frankfurter.app':
        return rates(req)
    if req.host == 'api.upcitemdb.com':
        return upc(req)
    return figs(req)


def lego(req):
    p = req.path.strip('/').split('/')
    n = p[-1] + '-1' if len(p) == 3 and p[1] == 'product' else ''
    if not known(n, 'lego'):
        return H('<h1>Page introuvable</h1>', 404)
    s, locale = SETS[n], p[0].lower()
    cur = COUNTRY_CUR.get(locale.split('-')[-1], 'EUR')
    name = s.get('name_fr', s['name']) if locale.startswith('fr') else s['name']
    price = s['chf'] if cur == 'CHF' and 'chf' in s else money(s['eur'], cur)
    avail = 'Discontinued' if 'exit' in s else 'OutOfStock' if s.get('out') else 'InStock'
    features = f"<p>{html.escape(name)} : {s['parts']} pièces.</p><ul><li>{theme_path(s['theme'])[0]}</li><li>{s['year']}</li></ul>"
    product = {'@context': SCHEMA, '@type': 'Product', 'productId': p[-1], 'sku': p[-1], 'name': name,
               'description': f"{name}, set LEGO de {s['parts']} pièces.", 'brand': {'@type': 'Brand', 'name': 'LEGO'},
               'image': f'https://www.lego.com/cdn/cs/set/assets/{p[-1]}.png',
               'pieceCount': {'@type': 'QuantitativeValue', 'value': s['parts']},
               'offers': {'@type': 'Offer', 'price': price, 'priceCurrency': cur, 'availability': SCHEMA + avail,
                          'url': req.url()}}
    state_js = json.dumps({'product': {'productCode': p[-1], 'featuresText': features}}, ensure_ascii=False, separators=(',', ':'))
    return H(f'<!doctype html><html lang="{locale}"><head><title>{html.escape(name)} | LEGO</title>{ld(product)}</head>'
             f'<body><h1>{html.escape(name)}</h1><script>window.__STATE__={state_js}</script></body></html>')


def shop(req):
    n = req.path.removeprefix('/p/')
    with lock:
        if n not in state['shop']:
            return H('<h1>Produit introuvable</h1>', 404)
        if req.method == 'POST':
            f = req.form()
            old = state['shop'][n]
            state['shop'][n] = [float(f.get('price') or old[0]), f.get('stock', str(old[1]).lower()) in ('1', 'true')]
            return 204, b'', 'text/plain', {}
        price, stock = state['shop'][n]
    s = SETS[n]
    base = n.split('-')[0]
    title = f"LEGO® {theme_path(s['theme'])[0]} {base} {s['name']}"
    offer = {'@type': 'Offer', 'price': price, 'priceCurrency': 'CHF', 'availability': SCHEMA + ('InStock' if stock else 'OutOfStock')}
    if s.get('chf', 0) > price:
        offer['priceSpecification'] = [{'@type': 'UnitPriceSpecification', 'priceType': SCHEMA + 'StrikethroughPrice',
                                        'price': s['chf'], 'priceCurrency': 'CHF'}]
    return H(f'<!doctype html><html><head><title>{html.escape(title)}</title>'
             f'<meta property="og:title" content="{html.escape(title)}">'
             f"{ld({'@context': SCHEMA, '@graph': [{'@type': 'Product', 'name': title, 'sku': base, 'mpn': base, 'offers': [offer]}]})}"
             f'</head><body><h1>{html.escape(title)}</h1><p class="price">CHF {price:.2f}</p></body></html>')


def rates(req):
    if req.path.strip('/') != 'latest':
        return J({'message': 'not found'}, 404)
    r = DATA['rates']
    base = req.query.get('from', req.query.get('base', 'EUR')).upper()
    want = [c.upper() for c in req.query.get('to', ','.join(r)).split(',') if c]
    if base not in r or any(c not in r for c in want):
        return J({'message': 'not found'}, 404)
    amount = float(req.query.get('amount') or 1)
    day = datetime.date.today()
    day -= datetime.timedelta(days=max(0, day.weekday() - 4))
    return J({'amount': amount, 'base': base, 'date': day.isoformat(),
              'rates': {c: round(amount * r[c] / r[base], 5) for c in want if c != base}})


def upc(req):
    code = req.query.get('upc', '')
    if not code.isdigit() or len(code) not in (8, 12, 13, 14):
        return J({'code': 'INVALID_UPC', 'message': 'Not a valid UPC code.'}, 400)
    items = [{'ean': s['ean'], 'title': f"LEGO {theme_path(s['theme'])[0]} {s['name']} {n.split('-')[0]} Building Kit",
              'brand': 'LEGO', 'model': n.split('-')[0], 'category': 'Toys & Games > Toys > Building Toys'}
             for n, s in SETS.items() if s.get('upcdb') and s['ean'].lstrip('0') == code.lstrip('0')]
    return J({'code': 'OK', 'total': len(items), 'offset': 0, 'items': items})


def series_figs(slug):
    s = DATA['series'][slug]
    return [{'slug': f, 'name': name, 'imagePath': f'/images/{slug}/{f}.png', 'series': slug, 'displayName': s['name'],
             'releaseYear': s['year'], 'identifiers': [{'code': c, 'factory': None, 'year': str(s['year'])[2:]} for c in codes]}
            for f, name, codes in s['figs']]


def figs(req):
    if req.path == '/api/manifest.json':
        man = {slug: {'endpoint': f'/api/collections/{slug}.json',
                      'hash': hashlib.sha1(json.dumps(series_figs(slug)).encode()).hexdigest()[:12]} for slug in DATA['series']}
        return J({'updatedAt': '2026-12-01T00:00:00Z', 'seriesManifest': man})
    slug = req.path.removeprefix('/api/collections/').removesuffix('.json')
    return J(series_figs(slug)) if slug in DATA['series'] else J({'error': 'not found'}, 404)
