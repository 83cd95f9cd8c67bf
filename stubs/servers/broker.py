"""Stand-in for the ie live broker (live-broker.iot.example:443, core/LiveLink.kt): not the real broker.

A plain MQTT 3.1.1 relay over TLS (ALPN "mqtt"): CONNECT/CONNACK, SUBSCRIBE/SUBACK with + and #,
UNSUBSCRIBE, PUBLISH QoS 0/1 with PUBACK, PINGREQ/PINGRESP, DISCONNECT. A password, when given,
must be a token from the sign-in stand-in (the app sends its access token there). The cloud
stand-in publishes its notices with publish(). Messages are kept nowhere (no retain, no sessions).
"""
import socket, struct, threading
from common import log, read_token

TAG = "broker"
_clients = set()
hooks = []        # callables (topic, payload bytes) that see every message, e.g. the cloud stand-in
_lock = threading.Lock()


def match(filt, topic):
    f, t = filt.split("/"), topic.split("/")
    for i, p in enumerate(f):
        if p == "#":
            return True
        if i >= len(t) or (p != "+" and p != t[i]):
            return False
    return len(f) == len(t)


def _enc_len(n):
    out = bytearray()
    while True:
        b = n % 128; n //= 128
        out.append(b | (0x80 if n else 0))
        if not n:
            return bytes(out)


def _pkt(header, body=b""):
    return bytes([header]) + _enc_len(len(body)) + body


def _mqtt_str(b):
    return struct.pack(">H", len(b)) + b


class Client:
    def __init__(self, sock, addr):
        self.sock, self.addr, self.subs, self.id = sock, addr, {}, "?"
        self.wlock = threading.Lock()
        self.pid = 0

    def send(self, data):
        with self.wlock:
            self.sock.sendall(data)

    def deliver(self, topic, payload, qos):
        body = _mqtt_str(topic.encode())
        if qos:
            self.pid = self.pid % 65535 + 1
            body += struct.pack(">H", self.pid)
        self.send(_pkt(0x30 | (qos << 1), body + payload))

    def read(self):
        def exact(n):
            buf = b""
            while len(buf) < n:
                c = self.sock.recv(n - len(buf))
                if not c:
                    raise EOFError
                buf += c
            return buf
        h = exact(1)[0]
        n, mult = 0, 1
        while True:
            b = exact(1)[0]
            n += (b & 0x7F) * mult
            if not b & 0x80:
                break
            mult *= 128
        return h, exact(n) if n else b""


def publish(topic, payload, qos=0, sender=None):
    """Relay one message to every client subscribed to a matching filter."""
    if isinstance(payload, str):
        payload = payload.encode()
    for h in hooks:
        try:
            h(topic, payload)
        except Exception as e:
            log(TAG, "hook failed: %r" % e)
    with _lock:
        targets = list(_clients)
    n = 0
    for c in targets:
        qs = [q for f, q in c.subs.items() if match(f, topic)]
        if not qs:
            continue
        try:
            c.deliver(topic, payload, min(qos, max(qs)))
            n += 1
        except Exception:
            pass
    log(TAG, "publish %s (%d bytes) -> %d client(s)" % (topic, len(payload), n))
    return n


def _session(c):
    h, body = c.read()
    if h >> 4 != 1:
        return
    i = 2 + struct.unpack(">H", body[:2])[0]
    level, flags = body[i], body[i + 1]
    i += 4
    def field():
        nonlocal i
        n = struct.unpack(">H", body[i:i + 2])[0]
        v = body[i + 2:i + 2 + n]; i += 2 + n
        return v
    c.id = field().decode("utf-8", "replace")
    if flags & 0x04:
        field(); field()                    # will topic, will message
    user = field().decode("utf-8", "replace") if flags & 0x80 else None
    pw = field().decode("utf-8", "replace") if flags & 0x40 else None
    if level != 4:
        c.send(_pkt(0x20, b"\x00\x01")); return
    if pw is not None and read_token(pw) is None:
        log(TAG, "refused %s: the password is not a token of the sign-in stand-in" % c.id)
        c.send(_pkt(0x20, b"\x00\x05")); return
    c.send(_pkt(0x20, b"\x00\x00"))
    log(TAG, "connected %s (user %s)" % (c.id, user))
    with _lock:
        _clients.add(c)
    while True:
        h, body = c.read()
        t = h >> 4
        if t == 3:                          # PUBLISH
            q = (h >> 1) & 3
            tl = struct.unpack(">H", body[:2])[0]
            topic = body[2:2 + tl].decode("utf-8", "replace")
            off = 2 + tl
            if q:
                pid = body[off:off + 2]; off += 2
                c.send(_pkt(0x40, pid))     # PUBACK (QoS 2 is answered like 1)
            publish(topic, body[off:], min(q, 1), c)
        elif t == 8:                        # SUBSCRIBE
            pid, j, granted = body[:2], 2, bytearray()
            while j < len(body):
                n = struct.unpack(">H", body[j:j + 2])[0]
                f = body[j + 2:j + 2 + n].decode("utf-8", "replace")
                q = min(body[j + 2 + n], 1); j += 3 + n
                c.subs[f] = q; granted.append(q)
            log(TAG, "%s subscribed %s" % (c.id, sorted(c.subs)))
            c.send(_pkt(0x90, pid + bytes(granted)))
        elif t == 10:                       # UNSUBSCRIBE
            pid, j = body[:2], 2
            while j < len(body):
                n = struct.unpack(">H", body[j:j + 2])[0]
                c.subs.pop(body[j + 2:j + 2 + n].decode("utf-8", "replace"), None); j += 2 + n
            c.send(_pkt(0xB0, pid))
        elif t == 12:                       # PINGREQ
            c.send(_pkt(0xD0))
        elif t == 14:                       # DISCONNECT
            return
        # PUBACK (4) and anything else: nothing to do


def _serve(c):
    try:
        _session(c)
    except Exception as e:
        if not isinstance(e, (EOFError, ConnectionError, OSError)):
            log(TAG, "session %s ended: %r" % (c.id, e))
    finally:
        with _lock:
            _clients.discard(c)
        try:
            c.sock.close()
        except Exception:
            pass
        log(TAG, "gone %s" % c.id)


def start(host, port, ctx):
    ls = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    ls.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    ls.bind((host, port)); ls.listen(64)

    def accept():
        while True:
            s, a = ls.accept()
            def hand(s=s, a=a):
                try:
                    ss = ctx.wrap_socket(s, server_side=True)
                except Exception as e:
                    log(TAG, "TLS handshake failed from %s: %s" % (a, e)); s.close(); return
                _serve(Client(ss, a))
            threading.Thread(target=hand, daemon=True).start()
    threading.Thread(target=accept, name=TAG, daemon=True).start()
    log(TAG, "listening on mqtts://%s:%d (ALPN mqtt)" % (host, port))
