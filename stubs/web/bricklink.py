"""Stands in for the BrickLink Store API v1 (https://api.bricklink.com/api/store/v1): catalogue item,
sold price guide, placed orders and their items. Every call must carry an OAuth 1.0a HMAC-SHA1
header signed with a consumer and token of data.json keys (bl_consumers, bl_tokens: token ->
[secret, allowed IP]); the signature is recomputed here. Answers use the meta/data envelope."""
import base64
import hashlib
import hmac
import re
import urllib.parse

from stub import DATA, SETS, J, money

HOSTS = ('api.bricklink.com',)
BASE = 'https://api.bricklink.com'


def pct(s):
    return urllib.parse.quote(s, safe='-._~')


def meta(code, message='OK', description=''):
    return {'code': code, 'message': message, 'description': description}


def refused(req):
    """None when the OAuth signature checks out, else the meta block of the refusal."""
    h = req.headers.get('Authorization', '')
    o = {k: urllib.parse.unquote(v) for k, v in re.findall(r'(\w+)="([^"]*)"', h)}
    cs = DATA['keys']['bl_consumers'].get(o.get('oauth_consumer_key'))
    tok = DATA['keys']['bl_tokens'].get(o.get('oauth_token'))
    if not h.startswith('OAuth ') or cs is None or tok is None:
        return meta(401, 'BAD_OAUTH_REQUEST', 'CONSUMER_KEY_UNKNOWN' if cs is None else 'TOKEN_VALUE_UNKNOWN')
    params = [(k, v) for k, v in o.items() if k.startswith('oauth_') and k != 'oauth_signature'] + req.pairs
    text = '&'.join(f'{pct(k)}={pct(v)}' for k, v in sorted(params))
    base = f'{req.method}&{pct(BASE + req.path)}&{pct(text)}'
    sig = base64.b64encode(hmac.new(f'{pct(cs)}&{pct(tok[0])}'.encode(), base.encode(), hashlib.sha1).digest()).decode()
    if not hmac.compare_digest(sig, o.get('oauth_signature', '')):
        return meta(401, 'BAD_OAUTH_REQUEST', 'SIGNATURE_INVALID')
    if req.client != tok[1]:
        return meta(401, 'BAD_OAUTH_REQUEST', f'TOKEN_IP_MISMATCHED: consumer: {o["oauth_consumer_key"]}, IP: {req.client}')
    return None


def fmt(x):
    return f'{x:.4f}'


def handle(req):
    bad = refused(req)
    if bad:
        return J({'meta': bad})
    p = req.path.removeprefix('/api/store/v1').strip('/').split('/')
    q = req.query
    if p[:2] == ['items', 'SET'] and len(p) >= 3:
        if p[2] not in SETS:
            return J({'meta': meta(404, 'RESOURCE_NOT_FOUND', f'Item {p[2]} not found')})
        s = SETS[p[2]]
        if len(p) == 3:
            return J({'meta': meta(200), 'data': {'no': p[2], 'name': s['name'], 'type': 'SET', 'year_released': s['year']}})
        if p[3:] == ['price']:
            cur = q.get('currency_code', 'EUR').upper()
            lots = s.get('bl', {}).get(q.get('new_or_used', 'N'), [])
            qty = sum(n for _, n in lots)
            conv = [money(pr, cur) for pr, _ in lots]
            return J({'meta': meta(200), 'data': {
                'item': {'no': p[2], 'type': 'SET'}, 'new_or_used': q.get('new_or_used', 'N'), 'currency_code': cur,
                'min_price': fmt(min(conv, default=0)), 'max_price': fmt(max(conv, default=0)),
                'avg_price': fmt(sum(conv) / len(conv) if conv else 0),
                'qty_avg_price': fmt(sum(c * n for c, (_, n) in zip(conv, lots)) / qty if qty else 0),
                'unit_quantity': len(lots), 'total_quantity': qty,
                'price_detail': [{'quantity': n, 'unit_price': fmt(c)} for c, (_, n) in zip(conv, lots)]}})
    if p == ['orders']:
        placed = q.get('direction', 'in') == 'out'
        return J({'meta': meta(200), 'data': [order(o) for o in DATA['orders'] if placed]})
    if len(p) >= 2 and p[0] == 'orders':
        o = next((o for o in DATA['orders'] if str(o['id']) == p[1]), None)
        if o is None:
            return J({'meta': meta(404, 'RESOURCE_NOT_FOUND', f'Order {p[1]} not found')})
        if len(p) == 2:
            return J({'meta': meta(200), 'data': order(o)})
        if p[2:] == ['items']:
            colors = {c[3]: c[0] for c in DATA['colors'].values()}
            return J({'meta': meta(200), 'data': [[
                {'inventory_id': o['id'] * 100 + i, 'item': {'no': no, 'name': name, 'type': typ}, 'color_id': col,
                 'color_name': colors.get(col, '(Not Applicable)'), 'quantity': n, 'new_or_used': nu,
                 'unit_price': fmt(pr), 'unit_price_final': fmt(pr), 'currency_code': 'EUR'}
                for i, (typ, no, name, col, n, nu, pr) in enumerate(o['items'])]]})
    return J({'meta': meta(404, 'RESOURCE_NOT_FOUND', 'Unknown resource')})


def order(o):
    sub = sum(n * pr for *_, n, _, pr in o['items'])
    return {'order_id': o['id'], 'date_ordered': o['date'], 'seller_name': o['seller'], 'store_name': o['store'],
            'buyer_name': 'anna', 'status': o['status'], 'total_count': sum(it[4] for it in o['items']),
            'unique_count': len(o['items']), 'cost': {'currency_code': 'EUR', 'subtotal': fmt(sub),
                                                      'shipping': fmt(o['ship']), 'grand_total': fmt(sub + o['ship'])}}
