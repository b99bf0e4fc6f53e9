"""Stands in for the Rebrickable API v3 (https://rebrickable.com/api/v3): sets, set search, themes,
set inventories and minifigs, colours, parts and their colours, the user token, and the user's set
and part lists. Catalogue answers come from data.json; user lists live in memory and change with
POST/PUT/DELETE. Needs `Authorization: key <key>` with a key of data.json keys.rb."""
import hashlib
import urllib.parse

from stub import DATA, SETS, J, known, lock, page, state

HOSTS = ('rebrickable.com', 'www.rebrickable.com')
NF = J({'detail': 'Not found.'}, 404)


def token_of(user):
    return hashlib.sha1(('rb:' + user).encode()).hexdigest()


def rb_set(n):
    s = SETS[n]
    return {'set_num': n, 'name': s['name'], 'year': s['year'], 'theme_id': s['theme'], 'num_parts': s['parts'],
            'set_img_url': f'https://cdn.rebrickable.com/media/sets/{n}.jpg', 'set_url': f'https://rebrickable.com/sets/{n}/'}


def color(cid):
    name, rgb, trans, bl = DATA['colors'][str(cid)]
    return {'id': int(cid), 'name': name, 'rgb': rgb, 'is_trans': bool(trans),
            'external_ids': {'BrickLink': {'ext_ids': [bl], 'ext_descrs': [[name]]}}}


def part(p):
    name, bl = DATA['parts'][p]
    return {'part_num': p, 'name': name, 'part_img_url': f'https://cdn.rebrickable.com/media/parts/{p}.png',
            'external_ids': {'BrickLink': bl}}


def handle(req):
    if not req.path.startswith('/api/v3/'):
        return NF
    if req.headers.get('Authorization', '') not in ['key ' + k for k in DATA['keys']['rb']]:
        return J({'detail': 'Invalid API key.'}, 401)
    p = [urllib.parse.unquote_plus(x) for x in req.path[8:].split('/') if x]
    with lock:
        return lego(req, p[1:]) if p[:1] == ['lego'] else users(req, p[1:]) if p[:1] == ['users'] else NF


def lego(req, p):
    q = req.query
    if p == ['colors']:
        return page(req, [color(c) for c in DATA['colors']])
    if len(p) == 2 and p[0] == 'themes':
        t = DATA['themes'].get(p[1])
        return J({'id': int(p[1]), 'parent_id': t[1], 'name': t[0]}) if t else NF
    if p == ['sets']:
        words = q.get('search', '').lower().split()
        hits = [n for n, s in SETS.items() if known(n, 'rb')
                and all(w in f"{n} {s['name']}".lower() for w in words)
                and q.get('theme_id', str(s['theme'])) == str(s['theme'])
                and int(q.get('min_year') or 0) <= s['year'] <= int(q.get('max_year') or 9999)]
        key = q.get('ordering', 'set_num')
        field = {'year': 'year', 'name': 'name', 'num_parts': 'parts'}.get(key.lstrip('-'))
        hits.sort(key=lambda n: (SETS[n][field], n) if field else n, reverse=key.startswith('-'))
        return page(req, [rb_set(n) for n in hits])
    if len(p) >= 2 and p[0] == 'sets':
        n = p[1]
        if not known(n, 'rb'):
            return NF
        if len(p) == 2:
            return J(rb_set(n))
        if p[2:] == ['parts']:
            figs = q.get('inc_minifig_parts') == '1'
            return page(req, [{'id': i + 1, 'set_num': n, 'part': part(pn), 'color': color(c), 'quantity': qty,
                               'is_spare': bool(sp)} for i, (pn, c, qty, sp, fig) in enumerate(SETS[n].get('inv', []))
                              if figs or not fig])
        if p[2:] == ['minifigs']:
            return page(req, [{'id': i + 1, 'set_num': f, 'set_name': name, 'quantity': qty,
                               'set_img_url': f'https://cdn.rebrickable.com/media/sets/{f}.jpg'}
                              for i, (f, _, name, qty) in enumerate(SETS[n].get('figs', []))])
        return NF
    if p == ['parts']:
        words = q.get('search', '').lower().split()
        return page(req, [part(pn) for pn, (name, bl) in DATA['parts'].items()
                          if q.get('bricklink_id', bl[0]) in bl and all(w in f'{pn} {name}'.lower() for w in words)])
    if len(p) >= 2 and p[0] == 'parts' and p[1] in DATA['parts']:
        if len(p) == 2:
            return J(part(p[1]))
        if p[2:] == ['colors']:
            by = {}
            for num, s in SETS.items():
                for pn, c, qty, _, _ in s.get('inv', []):
                    if pn == p[1]:
                        sets, n = by.get(c, (set(), 0))
                        by[c] = (sets | {num}, n + qty)
            return page(req, [{'color_id': c, 'color_name': DATA['colors'][str(c)][0], 'num_sets': len(sets),
                               'num_set_parts': n, 'part_img_url': f'https://cdn.rebrickable.com/media/parts/{c}/{p[1]}.png'}
                              for c, (sets, n) in sorted(by.items())])
    return NF


def users(req, p):
    if p == ['_token'] and req.method == 'POST':
        f = req.form()
        if f.get('password') and DATA['users']['rb'].get(f.get('username')) == f['password']:
            return J({'user_token': token_of(f['username'])})
        return J({'detail': 'Invalid username and/or password.'}, 401)
    user = next((u for u in DATA['users']['rb'] if p and token_of(u) == p[0]), None)
    if user is None:
        return J({'detail': 'Invalid user token.'}, 401)
    if p[1:] == ['profile']:
        return J({'user_id': int(p[0][:6], 16), 'username': user, 'email': f'{user}@example.org'})
    if len(p) < 2 or p[1] not in ('setlists', 'partlists'):
        return NF
    kind, m = p[1], req.method
    lists = state['rb'].setdefault(user, {'setlists': {}, 'partlists': {}})[kind]

    def about(lid):
        items = lists[lid]['items']
        return {'id': lid, 'is_buildable': True, 'name': lists[lid]['name'],
                ('num_sets' if kind == 'setlists' else 'num_parts'): sum(items.values())}
    if len(p) == 2:
        if m == 'POST':
            state['rb_next'] += 1
            lists[state['rb_next']] = {'name': req.form().get('name', ''), 'items': {}}
            return J(about(state['rb_next']), 201)
        return page(req, [about(i) for i in lists])
    lid = int(p[2]) if p[2].isdigit() else -1
    if lid not in lists:
        return NF
    if len(p) == 3:
        if m == 'DELETE':
            del lists[lid]
            return 204, b'', 'application/json', {}
        return J(about(lid))
    items, rest = lists[lid]['items'], p[3:]
    if kind == 'setlists' and rest[:1] == ['sets']:
        def one(n):
            return {'list_id': lid, 'quantity': items[n], 'include_spares': True, 'set': rb_set(n)}
        if len(rest) == 1:
            if m == 'POST':
                f = req.form()
                if not known(f.get('set_num', ''), 'rb'):
                    return NF
                items[f['set_num']] = int(f.get('quantity') or 1)
                return J(one(f['set_num']), 201)
            return page(req, [one(n) for n in items])
        key = rest[1]
    elif kind == 'partlists' and rest[:1] == ['parts']:
        def one(k):
            pn, c = k.rsplit('/', 1)
            return {'part': part(pn), 'color': color(c), 'quantity': items[k]}
        if len(rest) == 1:
            if m == 'POST':
                f = req.form()
                if f.get('part_num') not in DATA['parts'] or f.get('color_id') not in DATA['colors']:
                    return NF
                k = f"{f['part_num']}/{f['color_id']}"
                items[k] = int(f.get('quantity') or 1)
                return J(one(k), 201)
            return page(req, [one(k) for k in items])
        key = '/'.join(rest[1:3])
    else:
        return NF
    if key not in items:
        return NF
    if m == 'DELETE':
        del items[key]
        return 204, b'', 'application/json', {}
    if m in ('PUT', 'PATCH'):
        items[key] = int(req.form().get('quantity') or items[key])
    return J(one(key))
