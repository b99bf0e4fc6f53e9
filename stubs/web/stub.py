"""Shared part of the web stand-ins in stubs/web (no outside service of its own): the parsed request,
the answer helpers, Rebrickable-style paging, currency conversion, a generated placeholder image, and
the in-memory state built from data.json (reset by POST https://stubs.eldalia.test/reset)."""
import copy
import hashlib
import json
import struct
import threading
import urllib.parse
import zlib
from pathlib import Path

DATA = json.loads(Path(__file__).with_name('data.json').read_text(encoding='utf-8'))
SETS = DATA['sets']
lock = threading.RLock()
state = {}


def reset():
    with lock:
        state.clear()
        state.update(copy.deepcopy(DATA['state']))


reset()


class Req:
    def __init__(self, method, host, target, headers, body, client):
        u = urllib.parse.urlsplit(target)
        self.method, self.host, self.path, self.headers, self.body, self.client = method, host, u.path, headers, body, client
        self.pairs = urllib.parse.parse_qsl(u.query, keep_blank_values=True)
        self.query = dict(self.pairs)

    def form(self):
        return dict(urllib.parse.parse_qsl(self.body.decode('utf-8'), keep_blank_values=True))

    def json(self):
        return json.loads(self.body or b'null')

    def url(self):
        return f'https://{self.host}{self.path}'


def J(obj, status=200, **headers):
    return status, json.dumps(obj, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8', headers


def H(html, status=200):
    return status, html.encode('utf-8'), 'text/html; charset=utf-8', {}


def T(text, status=200, ctype='text/plain; charset=utf-8'):
    return status, text if isinstance(text, bytes) else text.encode('utf-8'), ctype, {}


def page(req, items):
    """Rebrickable paging: page/page_size, absolute next/previous URLs on this server."""
    size, n = max(1, int(req.query.get('page_size') or 100)), max(1, int(req.query.get('page') or 1))

    def link(k):
        return req.url() + '?' + urllib.parse.urlencode(dict(req.query, page=k))
    return J({'count': len(items), 'next': link(n + 1) if n * size < len(items) else None,
              'previous': link(n - 1) if n > 1 else None, 'results': items[(n - 1) * size:n * size]})


def known(num, service):
    return num in SETS and service not in SETS[num].get('not', ())


def money(eur, cur):
    """EUR amount in another currency of data.json 'rates' (None for an unknown currency)."""
    r = DATA['rates'].get((cur or 'EUR').upper())
    return None if r is None or eur is None else round(eur * r, 2)


def theme_path(tid):
    """(root theme name, sub-theme name or None) of a theme id."""
    name, parent = DATA['themes'][str(tid)]
    return (DATA['themes'][str(parent)][0], name) if parent else (name, None)


def png(seed):
    """64x64 PNG of one colour drawn from the seed (stands in for every catalogue picture)."""
    rgb = hashlib.sha256(seed.encode()).digest()[:3]
    raw = b''.join(b'\0' + rgb * 64 for _ in range(64))

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 64, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
