"""Stand-in helpers shared by the ie stand-in servers (not the real cloud): tokens, TLS, JSON over HTTP.

Tokens: the sign-in stand-in issues "ie1.<b64 json>.<hmac>" strings signed with SECRET; the cloud,
the broker and the sign-in stand-in check them here. Python 3 standard library only.
"""
import base64, hashlib, hmac, json, os, ssl, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SECRET = b"ie-stand-in-secret"          # shared by the stand-ins of one run, never a real key
GOOGLE_SECRET = b"ie-google-stand-in"    # the Google stand-in provider signs its ID tokens with this

_lock = threading.Lock()


def log(tag, *a):
    with _lock:
        print(time.strftime("%H:%M:%S"), "[%s]" % tag, *a, flush=True)


def b64u(b):
    return base64.urlsafe_b64encode(b).rstrip(b"=").decode()


def unb64u(s):
    return base64.urlsafe_b64decode(s + "=" * (-len(s) % 4))


def make_token(claims, kind="access", ttl=3600, secret=SECRET):
    body = dict(claims, kind=kind, exp=int(time.time()) + ttl, iat=int(time.time()))
    head = b64u(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    pay = b64u(json.dumps(body, separators=(",", ":")).encode())
    sig = b64u(hmac.new(secret, (head + "." + pay).encode(), hashlib.sha256).digest())
    return head + "." + pay + "." + sig


def read_token(tok, kind=None, secret=SECRET):
    """The claims of a valid, unexpired token (of [kind] when given), else None."""
    try:
        tok = (tok or "").strip()
        if tok.lower().startswith("bearer "):
            tok = tok[7:].strip()
        head, pay, sig = tok.split(".")
        want = b64u(hmac.new(secret, (head + "." + pay).encode(), hashlib.sha256).digest())
        if not hmac.compare_digest(want, sig):
            return None
        c = json.loads(unb64u(pay))
        if c.get("exp", 0) < time.time():
            return None
        if kind and c.get("kind") != kind:
            return None
        return c
    except Exception:
        return None


def tls_context(cert, key, alpn=None):
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(cert, key)
    if alpn:
        ctx.set_alpn_protocols(alpn)
    return ctx


class JsonHandler(BaseHTTPRequestHandler):
    """HTTP/1.1 handler: subclasses define route(method, path, query, body) -> (code, dict)."""
    protocol_version = "HTTP/1.1"
    tag = "http"

    def log_message(self, fmt, *args):
        pass

    def _do(self):
        from urllib.parse import urlsplit, parse_qsl
        u = urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            body = json.loads(raw) if raw.strip() else {}
        except Exception:
            body = {"_raw": raw.decode("utf-8", "replace")}
        try:
            code, out = self.route(self.command, u.path, dict(parse_qsl(u.query, keep_blank_values=True)), body)
        except Exception as e:  # a stand-in bug must still answer
            import traceback; traceback.print_exc()
            code, out = 500, {"error": "stand-in error: %s" % e}
        data = json.dumps(out).encode()
        log(self.tag, self.command, self.path, "->", code)
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = _do


def serve_https(handler, host, port, ctx, name):
    srv = ThreadingHTTPServer((host, port), handler)
    srv.daemon_threads = True
    srv.socket = ctx.wrap_socket(srv.socket, server_side=True)
    t = threading.Thread(target=srv.serve_forever, name=name, daemon=True)
    t.start()
    log(name, "listening on https://%s:%d" % (host, port))
    return srv
