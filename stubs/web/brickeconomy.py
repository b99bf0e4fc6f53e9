"""Stands in for the BrickEconomy API v1 (https://www.brickeconomy.com/api/v1): usage, set values,
search by barcode, the user's set collection and wanted list (kept in memory per key). Needs
`x-apikey` with a key of data.json keys.be ([daily quota, writes allowed]); each call but /usage
spends one unit: at 0 it answers 429 QuotaExceeded, a write with a read-only key 403, an unknown set
404 UnknownObject. Values are held in EUR and converted with data.json rates."""
from stub import DATA, SETS, J, known, lock, money, state

HOSTS = ('www.brickeconomy.com', 'brickeconomy.com')
UNKNOWN = {'error': {'code': 'UnknownObject', 'message': 'The requested set was not found'}}


def be_set(n, cur):
    s = SETS[n]
    new, used, f2, f5 = s['be']
    return {'set_number': n, 'name': s['name'], 'theme': DATA['themes'][str(s['theme'])][0], 'year': s['year'],
            'pieces_count': s['parts'], 'minifigs_count': sum(f[3] for f in s.get('figs', [])),
            'retired': 'exit' in s, 'retired_date': s.get('exit'), 'availability': 'Retired' if 'exit' in s else 'Retail',
            'retail_price_eu': s['eur'], 'current_value_new': money(new, cur), 'current_value_used': money(used, cur),
            'forecast_value_new_2_years': money(f2, cur), 'forecast_value_new_5_years': money(f5, cur),
            'currency': cur, 'ean': s.get('ean')}


def handle(req):
    key = req.headers.get('x-apikey', '')
    if key not in DATA['keys']['be']:
        return J({'error': {'code': 'Unauthorized', 'message': 'Invalid API key'}}, 401)
    quota, can_write = DATA['keys']['be'][key]
    p = req.path.removeprefix('/api/v1')
    cur = req.query.get('currency', 'USD').upper()
    with lock:
        me = state['be'].setdefault(key, {'used': 0, 'next': 910000, 'wanted': [], 'collection': []})
        left = max(0, quota - me['used'])
        hdr = {'X-RateLimit-Limit': str(quota), 'X-RateLimit-Remaining': str(left)}
        if p == '/usage':
            return J({'data': {'limit': quota, 'used': me['used'], 'remaining': left}}, **hdr)
        if left == 0:
            return J({'error': {'code': 'QuotaExceeded', 'message': 'Daily API quota exceeded'}}, 429, **hdr)
        me['used'] += 1
        hdr['X-RateLimit-Remaining'] = str(left - 1)
        if req.method == 'POST' and not can_write:
            return J({'error': {'code': 'Forbidden', 'message': 'API write access is disabled'}}, 403, **hdr)
        body = req.json() if req.method == 'POST' else {}
        n = (body or {}).get('set_number', '')
        if p.startswith('/set/'):
            n = p[5:]
            return J({'data': be_set(n, cur)}, **hdr) if known(n, 'be') else J(UNKNOWN, 404, **hdr)
        if p == '/search/sets':
            code = req.query.get('barcode', '').lstrip('0')
            return J({'data': {'sets': [{'set_number': m, 'name': s['name'], 'year': s['year']} for m, s in SETS.items()
                                        if known(m, 'be') and code and s.get('ean', '').lstrip('0') == code]}}, **hdr)
        if p == '/collection/sets':
            items = [dict(i, name=SETS[i['set_number']]['name'], quantity=1, retired='exit' in SETS[i['set_number']],
                          retired_date=SETS[i['set_number']].get('exit'),
                          current_value=money(SETS[i['set_number']]['be'][0 if i['condition'] == 'new' else 1], cur))
                     for i in me['collection']]
            return J({'data': {'currency': cur, 'sets': items}}, **hdr)
        if p == '/collection/sets/add':
            if not known(n, 'be'):
                return J(UNKNOWN, 404, **hdr)
            ids = []
            for _ in range(int(body.get('quantity') or 1)):
                me['next'] += 1
                ids.append(me['next'])
                me['collection'].append({'item_id': me['next'], 'set_number': n, 'condition': body.get('condition', 'new'),
                                         'paid_price': body.get('paid_price'), 'acquired_date': body.get('acquired_date'),
                                         'notes': body.get('notes')})
            return J({'data': {'item_ids': ids}}, **hdr)
        if p == '/collection/sets/remove':
            keep = [i for i in me['collection'] if not (i['set_number'] == n and i['item_id'] == body.get('item_id'))]
            if len(keep) == len(me['collection']):
                return J(UNKNOWN, 404, **hdr)
            me['collection'] = keep
            return J({'data': {'removed': 1}}, **hdr)
        if p == '/wanted/sets':
            return J({'data': {'sets': [{'set_number': w, 'name': SETS[w]['name']} for w in me['wanted']]}}, **hdr)
        if p in ('/wanted/sets/add', '/wanted/sets/remove'):
            if not known(n, 'be'):
                return J(UNKNOWN, 404, **hdr)
            me['wanted'] = [w for w in me['wanted'] if w != n] + ([n] if p.endswith('add') else [])
            return J({'data': {'set_number': n, 'wanted': p.endswith('add')}}, **hdr)
    return J({'error': {'code': 'NotFound', 'message': 'Unknown endpoint'}}, 404)
