#!/usr/bin/env python3
"""Stand-in HTTPS server for the outside servers autoGPS calls (see stubs/run.sh).

One process on port 443 of a loopback address (127.0.0.1, or the next free 127.0.0.N when
another run holds it); it dispatches by Host header to one module per site:
  gate.service.example                 -> gate.py     (sign-in gate, plain stand-in)
  api.vworld.kr                        -> vworld.py   (address search / reverse lookup)
  updates.example                      -> updates.py  (update manifest and package)
  stats.example, crash-reports.example -> reports.py  (analytics ping, crash reports)
  nowwaiting.co, store.nowwaiting.co   -> waiting.py  (waiting-line API and pages)
Python 3 standard library only.
usage: server.py STATE_DIR   (STATE_DIR holds cert.pem, key.pem; the server writes hosts, addr)
"""
import http.cookies
import http.server
import os
import socket
import ssl
import sys
import threading
import urllib.parse

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import gate, reports, updates, vworld, waiting  # noqa: E402
from web import Response  # noqa: E402

SITES = {
    "gate.service.example": gate,
    "api.vworld.kr": vworld,
    "updates.example": updates,
    "stats.example": reports,
    "crash-reports.example": reports,
    "nowwaiting.co": waiting,
    "store.nowwaiting.co": waiting,
}
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")


class Request:
    def __init__(self, h, body):
        self.method = h.command
        self.host = (h.headers.get("Host") or "").split(":")[0].lower()
        u = urllib.parse.urlsplit(h.path)
        self.path = u.path
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(u.query, keep_blank_values=True).items()}
        self.raw_query = u.query
        self.headers = h.headers
        self.body = body
        c = http.cookies.SimpleCookie()
        try:
            c.load(h.headers.get("Cookie") or "")
        except http.cookies.CookieError:
            pass
        self.cookies = {k: m.value for k, m in c.items()}

    def form(self):
        """The body as an url-encoded form (first value of each name)."""
        q = urllib.parse.parse_qs(self.body.decode("utf-8", "replace"), keep_blank_values=True)
        return {k: v[0] for k, v in q.items()}


class Handler(http.server.BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "stand-in"
    timeout = 120

    def handle_one_request(self):
        try:
            super().handle_one_request()
        except (ssl.SSLError, ConnectionError, socket.timeout):
            self.close_connection = True

    def _any(self):
        n = int(self.headers.get("Content-Length") or 0)
        req = Request(self, self.rfile.read(n) if n else b"")
        site = SITES.get(req.host)
        try:
            resp = site.handle(req) if site else Response(404, "unknown host " + req.host + "\n")
        except Exception as e:  # a fault in a stand-in answers 500, the server keeps running
            resp = Response(500, "stand-in error: %r\n" % e)
        self.send_response(resp.status)
        for k, v in resp.headers:
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(resp.body)))
        self.end_headers()
        if self.command == "HEAD":
            return
        if resp.cut_after is not None:
            self.wfile.write(resp.body[:resp.cut_after])
            self.wfile.flush()
            self.close_connection = True
            self.connection.shutdown(socket.SHUT_RDWR)
            return
        self.wfile.write(resp.body)

    do_GET = do_POST = do_HEAD = _any

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.headers.get("Host") if hasattr(self, "headers") else "-", fmt % args))


def bind():
    """Port 443 on 127.0.0.1, or on the next loopback address when another run holds it."""
    for n in range(1, 255):
        addr = "127.0.0.%d" % n
        try:
            return addr, http.server.ThreadingHTTPServer((addr, 443), Handler)
        except OSError:
            continue
    raise SystemExit("no free loopback address for port 443")


def main():
    state = os.path.abspath(sys.argv[1])
    for m in set(SITES.values()):
        m.setup(state, DATA)
    addr, srv = bind()
    srv.daemon_threads = True
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(state, "cert.pem"), os.path.join(state, "key.pem"))
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True, do_handshake_on_connect=False)
    with open(os.path.join(state, "hosts"), "w") as f:
        f.writelines("%s %s\n" % (addr, h) for h in SITES)
    with open(os.path.join(state, "addr"), "w") as f:
        f.write(addr + "\n")
    sys.stderr.write("stand-ins on %s:443\n" % addr)
    srv.serve_forever()


if __name__ == "__main__":
    main()
