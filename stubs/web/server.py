"""One HTTPS server (127.0.0.1:443 by default) standing in for every outside web API the app calls:
it hands each request to the module that serves its Host header (rebrickable, brickset,
brickeconomy, bricklink, brickognize, shops, eldalia), answers picture URLs (.png/.jpg) of any of
those hosts and of the image hosts with a generated placeholder, and offers
https://stubs.eldalia.test/reset (POST: state back to data.json) and /state (GET).
Run by stubs/start.sh: python3 server.py --cert CERT --key KEY [--port 443]."""
import argparse
import json
import re
import ssl
import traceback
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import brickeconomy
import bricklink
import brickognize
import brickset
import eldalia
import rebrickable
import shops
import stub

ROUTES = {h: m.handle for m in (rebrickable, brickset, brickeconomy, bricklink, brickognize, shops, eldalia) for h in m.HOSTS}
IMAGE_HOSTS = ('img.bricklink.com', 'cdn.rebrickable.com', 'images.brickset.com', 'lego-scanner.leopard.in.ua')
HOSTS = sorted(ROUTES) + list(IMAGE_HOSTS) + ['stubs.eldalia.test']
PICTURE = re.compile(r'\.(png|jpe?g|webp|gif)$', re.I)


def control(req):
    if req.path == '/reset' and req.method == 'POST':
        stub.reset()
        return stub.J({'reset': True})
    with stub.lock:
        return stub.J(json.loads(json.dumps(stub.state, default=str)))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def answer(self):
        n = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(n) if n else b''
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        req = stub.Req(self.command, host, self.path, self.headers, body, self.client_address[0])
        try:
            if host == 'stubs.eldalia.test':
                out = control(req)
            elif self.command == 'GET' and PICTURE.search(req.path) and host in HOSTS:
                out = 200, stub.png(host + req.path), 'image/png', {}
            elif host in ROUTES:
                out = ROUTES[host](req)
            else:
                out = stub.J({'error': f'no stand-in for host {host}'}, 404)
        except Exception:
            traceback.print_exc()
            out = stub.J({'error': 'stub failure'}, 500)
        status, data, ctype, extra = out
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in extra.items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = do_HEAD = answer

    def log_message(self, fmt, *args):
        print(f"{self.headers.get('Host', '-') if hasattr(self, 'headers') else '-'} {fmt % args}", flush=True)


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64

    def finish_request(self, request, client_address):
        # TLS handshake in the connection's own thread, so a slow client holds up no other.
        super().finish_request(self.tls.wrap_socket(request, server_side=True), client_address)


if __name__ == '__main__':
    a = argparse.ArgumentParser()
    a.add_argument('--cert')
    a.add_argument('--key')
    a.add_argument('--port', type=int, default=443)
    a.add_argument('--hosts', action='store_true', help='print the host names served and exit')
    args = a.parse_args()
    if args.hosts:
        raise SystemExit(print(' '.join(HOSTS)))
    s = Server(('127.0.0.1', args.port), Handler)
    s.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    s.tls.load_cert_chain(args.cert, args.key)
    print(f'stubs: https://127.0.0.1:{args.port} for {len(HOSTS)} hosts', flush=True)
    s.serve_forever()
