"""Stands in for Brickognize (https://api.brickognize.com/predict/{sets,figs,parts}/): takes the
multipart field query_image (a JPEG or PNG) and ranks every set, minifig or part of data.json by a
score drawn from the SHA-256 of the image bytes and the candidate's id, so the same picture always
gives the same answer and another picture another one."""
import email.parser
import email.policy
import hashlib

from stub import DATA, SETS, J

HOSTS = ('api.brickognize.com',)


def candidates(kind):
    if kind == 'sets':
        return [(n, s['name'], f'https://cdn.rebrickable.com/media/sets/{n}.jpg', 'set') for n, s in SETS.items()]
    if kind == 'figs':
        return [(bs, name, f'https://img.bricklink.com/ItemImage/MN/0/{bs}.png', 'fig')
                for s in SETS.values() for _, bs, name, _ in s.get('figs', [])]
    return [(bl[0], name, f'https://img.bricklink.com/ItemImage/PN/0/{bl[0]}.png', 'part') for name, bl in DATA['parts'].values()]


def handle(req):
    kind = req.path.strip('/').removeprefix('predict/')
    if req.method != 'POST' or kind not in ('sets', 'figs', 'parts'):
        return J({'detail': 'Not Found'}, 404)
    head = f"Content-Type: {req.headers.get('Content-Type', '')}\r\n\r\n".encode()
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(head + req.body)
    img = next((p.get_payload(decode=True) for p in (msg.iter_parts() if msg.is_multipart() else [])
                if p.get_param('name', header='content-disposition') == 'query_image'), None)
    if not img or not (img.startswith(b'\xff\xd8') or img.startswith(b'\x89PNG')):
        return J({'detail': [{'loc': ['body', 'query_image'], 'msg': 'a JPEG or PNG image is required'}]}, 422)
    digest = hashlib.sha256(img).digest()
    items = [{'id': i, 'name': name, 'img_url': url, 'type': typ, 'category': typ,
              'score': round(0.2 + 0.79 * int.from_bytes(hashlib.sha256(digest + i.encode()).digest()[:4], 'big') / 2 ** 32, 4)}
             for i, name, url, typ in candidates(kind)]
    items.sort(key=lambda it: -it['score'])
    return J({'listing_id': digest.hex()[:16], 'bounding_box': {'left': 0, 'upper': 0, 'right': 1, 'lower': 1},
              'items': items[:10]})
