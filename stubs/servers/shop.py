"""Stand-in for the ie web shop host (https://shop.example): not the real site.

/app/firmware.json is a firmware list in the app's format whose signature is a placeholder, so it
never passes the app's check (no key is made for it, by design); /app/<name>.bin is a small
dummy image; any other path is a plain page (privacy, join links).
"""
import hashlib, json
from http.server import BaseHTTPRequestHandler
from common import log

IMAGE = b"ie stand-in firmware image\n" * 64
PAYLOAD = json.dumps({"v": 1, "fw": [{"model": "IE-SIM", "project": "ie-sim", "version": "9.9.9",
                                      "file": "ie-sim-9.9.9.bin", "size": len(IMAGE),
                                      "sha256": hashlib.sha256(IMAGE).hexdigest(), "notes": "stand-in release"}]})
LIST = json.dumps({"payload": PAYLOAD, "sig": "c3RhbmQtaW4gc2lnbmF0dXJl"}).encode()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def do_GET(self):
        p = self.path.split("?")[0]
        if p == "/app/firmware.json":
            body, ctype = LIST, "application/json"
        elif p.startswith("/app/") and p.endswith(".bin"):
            body, ctype = IMAGE, "application/octet-stream"
        else:
            body, ctype = b"<html><body>ie stand-in page</body></html>", "text/html"
        log("shop", "GET", self.path, "->", 200)
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
