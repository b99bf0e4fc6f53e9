"""Stands in for the Brickset API v3 (https://brickset.com/api/v3.asmx: checkKey, getSets,
getAdditionalImages, getInstructions2, login, checkUserHash, setCollection) and for Brickset's
"minifigs in a set" web page (https://brickset.com/minifigs/in-<set>). Answers come from data.json;
the collection that setCollection writes lives in memory and getSets reads it back (owned/wanted)."""
import hashlib
import html
import json

from stub import DATA, SETS, H, J, known, lock, money, state, theme_path

HOSTS = ('brickset.com', 'www.brickset.com')
REGIONS = (('US', 'USD'), ('UK', 'GBP'), ('CA', 'CAD'), ('DE', 'EUR'))


def hash_of(user):
    return hashlib.sha1(('bs:' + user).encode()).hexdigest()[:20]


def bs_set(n, ext, mine):
    s = SETS[n]
    num, var = n.rsplit('-', 1)
    theme, sub = theme_path(s['theme'])
    last = s.get('exit') and s['exit'] + 'T00:00:00Z'
    o = {'setID': s['bs'], 'number': num, 'numberVariant': int(var), 'name': s['name'], 'year': s['year'],
         'theme': theme, 'subtheme': sub, 'category': 'Normal', 'packagingType': 'Box', 'pieces': s['parts'],
         'minifigs': sum(f[3] for f in s.get('figs', [])),
         'image': {'thumbnailURL': f'https://images.brickset.com/sets/small/{n}.jpg',
                   'imageURL': f'https://images.brickset.com/sets/images/{n}.jpg'},
         'LEGOCom': {r: {'retailPrice': money(s['eur'], cur), 'dateFirstAvailable': f"{s['year']}-06-01T00:00:00Z",
                         'dateLastAvailable': last} for r, cur in REGIONS},
         'barcode': {'EAN': s.get('ean'), 'UPC': None}, 'availability': 'Retired' if last else 'Retail',
         'exitDate': last}
    if ext:
        o['extendedData'] = {'description': f"<p>{html.escape(s['name'])}: {theme} set of {s['parts']} pieces.</p>", 'notes': None}
    if mine is not None:
        c = mine.get(str(s['bs']), {})
        o['collection'] = {'owned': bool(c.get('own')), 'qtyOwned': c.get('qtyOwned', 0), 'wanted': bool(c.get('want'))}
    return o


def handle(req):
    if req.path.startswith('/minifigs/in-'):
        return minifig_page(req.path[len('/minifigs/in-'):])
    if not req.path.startswith('/api/v3.asmx/'):
        return H('<h1>Page introuvable</h1>', 404)
    a = dict(req.query)
    if req.method == 'POST':
        a.update(req.form())
    if a.get('apiKey') not in DATA['keys']['bs']:
        return J({'status': 'error', 'message': 'Invalid API key'})
    op = req.path[len('/api/v3.asmx/'):]
    users = {hash_of(u): u for u in DATA['users']['bs']}
    user = users.get(a.get('userHash', ''))
    with lock:
        if op == 'checkKey':
            return J({'status': 'success'})
        if op == 'login':
            u = a.get('username', '')
            if a.get('password') and DATA['users']['bs'].get(u) == a['password']:
                return J({'status': 'success', 'hash': hash_of(u)})
            return J({'status': 'error', 'message': 'Invalid username or password'})
        if op == 'checkUserHash':
            return J({'status': 'success' if user else 'error', 'message': None if user else 'Invalid user hash'})
        if op == 'setCollection':
            if not user:
                return J({'status': 'error', 'message': 'Invalid user hash'})
            if not any(str(s['bs']) == a.get('SetID') for s in SETS.values()):
                return J({'status': 'error', 'message': 'Invalid SetID'})
            p = json.loads(a.get('params') or '{}')
            mine = state['bs'].setdefault(user, {})
            c = {**mine.get(a['SetID'], {}), **p}
            mine[a['SetID']] = c
            if not c.get('own') and not c.get('want'):
                del mine[a['SetID']]
            return J({'status': 'success'})
        if op == 'getSets':
            return get_sets(json.loads(a.get('params') or '{}'), state['bs'].get(user, {}) if user else None)
        if op == 'getAdditionalImages':
            n = next((n for n, s in SETS.items() if str(s['bs']) == a.get('setID') and known(n, 'bs')), None)
            imgs = [{'thumbnailURL': f'https://images.brickset.com/sets/AdditionalImages/{n}/tn_{n}_alt{i}.jpg',
                     'imageURL': f'https://images.brickset.com/sets/AdditionalImages/{n}/{n}_alt{i}.jpg'}
                    for i in range(1, SETS[n]['imgs'] + 1)] if n else []
            return J({'status': 'success', 'matches': len(imgs), 'additionalImages': imgs})
        if op == 'getInstructions2':
            n = a.get('setNumber', '')
            base = n.split('-')[0]
            ins = [{'URL': f'https://www.lego.com/cdn/product-assets/product.bi.core.pdf/{base}{i:02d}.pdf',
                    'description': f'BI 3103 / {60 + 4 * i} - {base} V{i}'}
                   for i in range(1, SETS[n]['instr'] + 1)] if known(n, 'bs') else []
            return J({'status': 'success', 'matches': len(ins), 'instructions': ins})
    return J({'status': 'error', 'message': f'Unknown method {op}'})


def get_sets(p, mine):
    nums = [x.strip() for x in str(p.get('setNumber', '')).split(',') if x.strip()]
    years = [x.strip() for x in str(p.get('year', '')).split(',') if x.strip()]
    words = str(p.get('query', '')).lower().split()
    hits = []
    for n, s in SETS.items():
        theme, sub = theme_path(s['theme'])
        if not known(n, 'bs') or nums and n not in nums or years and str(s['year']) not in years:
            continue
        if not all(w in f"{n} {s['name']} {theme} {sub or ''}".lower() for w in words):
            continue
        if p.get('theme') and p['theme'].lower() != theme.lower():
            continue
        c = (mine or {}).get(str(s['bs']), {})
        if p.get('owned') and not c.get('own') or p.get('wanted') and not c.get('want'):
            continue
        hits.append(n)
    order = str(p.get('orderBy', 'Number'))
    field = {'Name': 'name', 'YearFrom': 'year', 'Pieces': 'parts'}.get(order.replace('DESC', ''))
    hits.sort(key=lambda n: (SETS[n][field], n) if field else (int(n.split('-')[0]), n), reverse=order.endswith('DESC'))
    size, num = min(int(p.get('pageSize') or 20), 500), max(1, int(p.get('pageNumber') or 1))
    return J({'status': 'success', 'matches': len(hits),
              'sets': [bs_set(n, p.get('extendedData') == 1, mine) for n in hits[(num - 1) * size:num * size]]})


def minifig_page(n):
    if not known(n, 'bs'):
        return H('<h1>Page introuvable</h1>', 404)
    figs = ''.join(f"<article class='set'><div class='meta'><span class='qty'>{q} x </span></div>"
                   f"<h1><a href='/minifigs/{bs}/{name.lower().replace(' ', '-')}'>{html.escape(name)}</a></h1></article>\n"
                   for _, bs, name, q in SETS[n].get('figs', []))
    return H(f"<html><head><title>Minifigs in {n}</title></head><body><h2>Minifigs in {n} {html.escape(SETS[n]['name'])}"
             f"</h2>\n{figs}</body></html>")
