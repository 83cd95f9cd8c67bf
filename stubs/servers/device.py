#!/usr/bin/env python3
"""Stand-in ie device (not real firmware) on the LAN protocol of net/Ie1.kt, net/Lan.kt and
core/MessageHandler.kt, answering what the app's code as written sends (its empty literals stay
empty: signed requests carry their parameters under empty names, in order, and replies put the
values the app reads under the names it reads, "" included). Signatures are not checked.

  python3 device.py --ip 127.0.0.10 --port 8080 [--id ie-sim-1 --name "Hall light" --kind dimmer]
                    [--app 127.0.0.1:49222] [--broker 127.0.0.4:443] [--prov FILE]
                    [--wait-file FILE] [--strips N]

UDP on <ip>:<udp> (default 49222): a beacon "IE1B{...}" goes to the app every 3 s and answers
each "IE1?" probe; a lease ("|sig[|acc]") makes it send frames "IE1V|id|seq|{json}" to the
holder; a command ("n|sig|acc|key|value") is applied and acked "IE1A|n|1". HTTP on <ip>:<port>:
/ie/info, /ie/state, /ie/sched, /ie/set, /ie/hello, /ie/cloud, and a POST of a firmware image.
Values the app sets are kept (state follows them); the licence is never active: "lic" is 0 and
"_lic" (licence activation) is always refused.
A display keeps the list it shows ("dev", "dev_del", "dev_order") and reports it in /ie/state
under "", where the app reads a device's further values.
A stair controller (--kind stair) reports its stair values there too (sb, mode, it, sc, stp, the
sensors top/bot, act, ho, lit masks sm/pm, lc, manual mm/ml, calibration cal/cs/cl, settings) and
acts on what ui/StairPanel.kt sends: "power" 0/1 is standby sb 1/0; "up"/"down" fire the top or
bottom sensor (a walk held for "wt" seconds, 20 on Auto; refused in standby), "stop" ends the
walk and a manual fill; "manual" n fills n LEDs by hand; "mode" i picks the i-th mode of the
install type "it" (a new type falls back to its first mode); "cal_start", "cal_move" n, "cal"
1 (mark), 0 (save), 2 (cancel) and "cal_recover" build the table of step lengths (stp steps);
any other number is kept as that setting.
A dimmer with --strips N also drives N LED strips (ui/StripPanel.kt): it reports {"px": [one object
per strip: on, b, e, v, c, c2 (hex colours), n (pixels), t (type), o (colour order), r (reversed)],
"sync": 0/1} under "" and keeps the per-strip keys sent ("s1" on/off, "s1b", "s1e", "s1v", "s1c",
"s1c2" the look; "s1n", "s1t", "s1o", "s1r" the wiring; out-of-range values are refused); with
"sync" 1 the other strips take strip 1's look, and a look sent to any strip goes to all.
With --broker, after /ie/cloud op=set it joins the broker stand-in: it takes cloud commands on
ie/c/<id>, reports its home on ie/b/<id> and its state on ie/s/<id>.
With --prov FILE (the JSON the Espressif stand-in's StandInDevice.info holds: id, name, kind,
model, fw) it is that device; with --wait-file it stays off the LAN until the file exists (the
test writes it from StandInDevice.onJoined, i.e. once the device has joined the Wi-Fi).
"""
import argparse, json, os, re, socket, ssl, struct, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

CAPS = {"relay": [{"": "toggle"}], "dimmer": [{"": "toggle"}, {"": "level", "min": 0, "max": 100}],
        "stair": [{"": "toggle"}, {"": "level", "min": 0, "max": 100}], "display": [{"": "reading"}]}
# The modes each stair install type ("it") offers, in the order "mode" positions count in.
TYPE_MODES = {1: [1, 2, 3, 4, 5, 6, 13], 2: [7, 8, 9, 10], 3: [11, 14, 12, 15], 4: [11, 14, 12, 15]}
STAIR = {"sb": 0, "mode": 11, "it": 3, "sc": 24, "stp": 0, "pl": 100, "col": 3, "cp": 2, "br": 100, "wt": 26,
         "sp": 25, "no": 0, "pty": 0, "ge": 0, "pan": 1, "pa": 1, "pcs": 10, "mm": 0, "ml": 0, "ld": 0, "st": 1,
         "co": 3, "cal": 0, "cs": 0, "cl": 0, "top": 0, "bot": 0, "act": 0, "hf": 0, "wtd": 0, "wtl": 0}
# One LED strip as a fresh controller holds it; each field's allowed range (colours are hex).
STRIP = {"on": 0, "b": 80, "e": 0, "v": 40, "c": "FFB46B", "c2": "2040FF", "n": 100, "t": 1, "o": 3, "r": 0}
STRIP_RANGE = {"on": (0, 1), "b": (1, 100), "e": (0, 119), "v": (1, 100), "n": (1, 600), "t": (1, 4), "o": (1, 6),
               "r": (0, 1)}
STRIP_KEY = re.compile(r"s([1-9])(c2|[a-z]?)")
STRIP_LOOK = {"on", "b", "e", "v", "c", "c2"}
STAIR_CMDS = {"power", "up", "down", "stop", "manual", "cal_start", "cal_move", "cal_recover"}
A = None
S = {"vals": {"power": "0"}, "sched": "", "acc": [], "devs": [], "seq": 0, "lease": None, "cloud": {"on": 0, "up": 0},
     "app": None, "mq": None,
     "stair": dict(STAIR), "walk": 0, "table": [], "last": [], "px": [], "sync": 0}
LK = threading.RLock()


def log(*a):
    print(time.strftime("%H:%M:%S"), "[device %s]" % A.id, *a, flush=True)


def beacon():
    return "IE1B" + json.dumps({"": A.id, "kind": A.kind, "model": A.model, "name": A.name, "port": A.port, "udp": A.udp})


def state_json():
    with LK:
        # the app reads its fw and its further values (extra) both under "": a display's list
        # (devs, max) is what its page needs, so a display puts that object there (a stair its
        # values, a dimmer with strips its px and sync)
        blank = {"devs": [dict(d) for d in S["devs"]], "max": 8} if A.kind == "display" else \
            stair_now() if A.kind == "stair" else \
            {"px": [dict(p) for p in S["px"]], "sync": S["sync"]} if S["px"] else A.fw
        return {"name": A.name, "": blank, "caps": CAPS.get(A.kind, [{"": "toggle"}]), "vals": dict(S["vals"]),
                "id": A.id, "kind": A.kind}


def frame():
    with LK:
        S["seq"] += 1
        # "p": the power reading a dimmer frame carries (ui/HomeScreen.kt cardPower).
        more = stair_now() if A.kind == "stair" else {}
        return "IE1V|%s|%d|%s" % (A.id, S["seq"], json.dumps(dict(S["vals"], rev=S["seq"], p=int(S["vals"].get("power") == "1"), **more)))


def changed():
    holder = S["lease"]
    if holder and holder[1] > time.time():
        UDP.sendto(frame().encode(), holder[0])
    mq_pub("ie/s/%s" % A.id, json.dumps(state_json()))


def apply(key, value):
    """One set; returns None when taken, else the device's reason."""
    with LK:
        if key == "_lic":
            return "licence not accepted"
        if key == "_name":
            A.name = value[:32] or A.name
        elif key == "_reset":
            if value != "RESET-" + A.id:
                return "wrong reset word"
            S["vals"], S["sched"], S["acc"] = {"power": "0"}, "", []
            S["stair"], S["walk"], S["table"], S["last"] = dict(STAIR), 0, [], []
            S["px"], S["sync"] = [dict(STRIP) for _ in S["px"]], 0
        elif key == "_sched":
            S["sched"] = value
        elif key == "_acc":
            acc_change(value)
        elif key in ("_pair", "_restart", "_time", "_loc", "_rekey"):
            pass
        elif key.startswith("_"):
            return "unknown setting " + key
        elif A.kind == "display" and key in ("dev", "dev_del", "dev_order"):
            shown(key, value)
        elif A.kind == "stair" and (key in STAIR or key in STAIR_CMDS):
            err = stair(key, value)
            if err:
                return err
        elif S["px"] and (key == "sync" or STRIP_KEY.fullmatch(key)):
            err = strip(key, value)
            if err:
                return err
        else:
            S["vals"][key] = value
    log("set %s = %s" % (key, value[:60]))
    changed()
    return None


def shown(key, v):
    """A display's list: "dev" adds (id|acc|secret|model|kind|udp|host|name), "dev_del" takes an id
    off, "dev_order" puts the ids in that order."""
    devs = S["devs"]
    if key == "dev":
        p = v.split("|")
        e = {"id": p[0], "acc": p[1], "model": p[3], "kind": p[4], "name": "|".join(p[7:]), "st": "ok"}
        S["devs"] = [d for d in devs if d["id"] != e["id"]] + [e]
    elif key == "dev_del":
        S["devs"] = [d for d in devs if d["id"] != v]
    else:
        ids = v.split(",")
        S["devs"] = sorted(devs, key=lambda d: ids.index(d["id"]) if d["id"] in ids else len(ids))


def stair_now():
    """The stair's values as they are now: a walk ends when its hold runs out; while the stairs are
    lit (a walk or a manual fill) every step is in the lit masks."""
    st = S["stair"]
    left = S["walk"] - time.time()
    if st["act"] and left <= 0:
        st.update(act=0, top=0, bot=0)
    steps = st["stp"] or st["sc"]
    lit = st["act"] == 1 or st["mm"] == 1
    mask = (1 << steps) - 1 if lit else 0
    lc = st["ml"] if st["mm"] else (steps if st["mode"] in (12, 15) else st["pl"]) if lit else 0
    return dict(st, sm=mask, pm=mask, lc=lc, ho=int(left * 1000) if st["act"] else -1,
                up=int(time.time() - STARTED))


def stair(key, v):
    """One stair command or setting; returns None when taken, else the controller's reason."""
    st = S["stair"]
    stair_now()
    try:
        n = int(v) if v else 0
    except ValueError:
        return "not a number: " + key
    if key == "power":                      # standby (sb 1) is the stair's off
        S["vals"]["power"] = v
        st["sb"] = 0 if n == 1 else 1
        if st["sb"]:
            st.update(act=0, top=0, bot=0)
    elif key in ("up", "down"):
        if st["sb"]:
            return "in standby: switch it on first"
        S["walk"] = time.time() + (20 if st["wt"] >= 25 else st["wt"])
        st.update(act=1, top=int(key == "up"), bot=int(key == "down"), wtd=st["wtd"] + 1, wtl=st["wtl"] + 1)
    elif key == "stop":
        st.update(act=0, top=0, bot=0, mm=0, ml=0)
    elif key == "manual":
        st.update(mm=int(n > 0), ml=n)
    elif key == "mm":
        st.update(mm=n, ml=st["ml"] if n else 0)
    elif key == "mode":
        modes = TYPE_MODES.get(st["it"], TYPE_MODES[1])
        if not 0 <= n < len(modes):
            return "no such mode"
        st["mode"] = modes[n]
    elif key == "it":
        if n not in TYPE_MODES:
            return "no such install type"
        st["it"] = n
        if st["mode"] not in TYPE_MODES[n]:
            st["mode"] = TYPE_MODES[n][0]
    elif key == "cal_start":
        st.update(cal=1, cs=0, cl=0)
        S["table"] = []
    elif key == "cal_move":
        if st["cal"]:
            st["cl"] = max(0, st["cl"] + n)
    elif key == "cal":
        if st["cal"] and n == 1:            # mark: this step ends at the marker
            S["table"].append(st["cl"])
            st.update(cs=st["cs"] + 1, cl=0)
        elif st["cal"] and n == 0:          # save the table
            if S["table"]:
                S["last"] = list(S["table"])
                st["stp"] = len(S["table"])
            st["cal"] = 0
        elif n == 2:                        # cancel
            st["cal"] = 0
            S["table"] = []
    elif key == "cal_recover":
        if S["last"]:
            st["stp"] = len(S["last"])
    else:
        st[key] = n
    return None


def strip(key, v):
    """One LED strip setting ("sync" or s<strip><field>); returns None when taken, else the reason."""
    px = S["px"]
    if key == "sync":
        if v not in ("0", "1"):
            return "sync is 0 or 1"
        S["sync"] = int(v)
        if S["sync"]:                           # the others show what strip 1 shows
            for p in px[1:]:
                p.update({f: px[0][f] for f in STRIP_LOOK})
        return None
    m = STRIP_KEY.fullmatch(key)
    i, f = int(m.group(1)) - 1, {"": "on"}.get(m.group(2), m.group(2))
    if i >= len(px) or f not in STRIP:
        return "no such strip setting: " + key
    if f in ("c", "c2"):
        if not re.fullmatch(r"[0-9A-Fa-f]{6}", v):
            return "not a colour: " + v
        n = v.upper()
    else:
        lo, hi = STRIP_RANGE[f]
        if not (v.isdigit() and lo <= int(v) <= hi):
            return "%s is %d to %d" % (key, lo, hi)
        n = int(v)
    for p in (px if S["sync"] and f in STRIP_LOOK else [px[i]]):
        p[f] = n
    return None


def acc_change(v):
    """Keeps the access ids the app hands over with "_acc", in the forms the app sends."""
    ids = S["acc"]
    try:
        o = json.loads(v)
    except ValueError:
        o = None
    if isinstance(o, dict):                 # the app's ids may be "" (its hex is an empty literal)
        i = o.get("id", o.get("a"))
        if o.get("remove") or ("a" in o and "id" not in o):
            S["acc"] = [x for x in ids if x != i]
        elif i is not None:
            ids.append(i)
        return
    p = v.replace(" ", ":").split(":")
    if p[0] == "add" and len(p) > 1:
        ids.append(p[1])
    elif p[0] == "del" and len(p) > 1:
        S["acc"] = [x for x in ids if x != p[1]]
    elif len(p) >= 2 and len(p[0]) == 8:
        ids.append(p[0])


def cloud_op(q):
    op = q.get("op")
    c = S["cloud"]
    if op == "csr":
        return 200, {"csr": "-----BEGIN CERTIFICATE REQUEST-----\nstand-in csr for %s\n-----END CERTIFICATE REQUEST-----\n" % A.id}
    if op == "set":
        c.update(on=1, host=q.get("host", ""), thing=q.get("thing", A.id), home=q.get("home", ""))
        threading.Thread(target=mq_run, daemon=True).start()
        return 200, {"": 1, "ok": 1}
    if op == "home":
        c["home"] = q.get("home", "")
        mq_pub("ie/b/%s" % A.id, json.dumps({"home": c["home"]}))
        return 200, {"": 1, "ok": 1}
    return 400, {"err": "unknown op"}


class Http(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, code, o):
        b = json.dumps(o).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(b)))
        self.end_headers()
        self.wfile.write(b)

    def do_GET(self):
        code, o = handle_get(self.path)
        log("GET %s -> %d" % (self.path[:80], code))
        self.reply(code, o)

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        left = n
        while left > 0:
            left -= len(self.rfile.read(min(left, 65536)) or b"x" * left)
        log("firmware upload to %s: %d bytes taken" % (self.path, n))
        self.reply(200, {"": 1, "ok": 1})


def handle_get(path):
    u = urlsplit(path)
    pairs = [(k, unquote(v)) for k, _, v in (x.partition("=") for x in u.query.split("&") if x)]
    blank = [v for k, v in pairs if k == ""]
    q = {k: v for k, v in pairs if k}
    if u.path == "/ie/info":
        c = S["cloud"]
        return 200, {"id": A.id, "name": A.name, "model": A.model, "kind": A.kind, "fw": A.fw, "rssi": -48,
                     "lic": 0, "udp": A.udp, "acc": 1, "accMax": 8,
                "accIds": list(S["acc"]),
                     "cloud": {"on": c.get("on", 0), "up": 1 if S["mq"] else 0, "thing": c.get("thing", A.id),
                               "home": c.get("home", "")}}
    if u.path == "/ie/state":
        return 200, state_json()
    if u.path == "/ie/sched":
        return 200, {"sched": S["sched"], "time": int(time.time())}
    if u.path == "/ie/set":
        if len(blank) < 2:
            return 400, {"err": "no key"}
        err = apply(blank[0], blank[1])
        return 200, ({"": 1, "ok": 1} if err is None else {"": 0, "err": err})
    if u.path == "/ie/hello":
        try:
            S["app"] = (blank[0], int(blank[1]))
        except (IndexError, ValueError):
            pass
        return 200, {"": 1, "ok": 1}
    if u.path == "/ie/cloud":
        return cloud_op(q)
    return 404, {"err": "not found"}


def udp_loop():
    while True:
        data, addr = UDP.recvfrom(1500)
        m = data.decode("utf-8", "replace")
        if m.startswith("IE1?"):
            UDP.sendto(beacon().encode(), addr)
            continue
        p = m.split("|")
        if len(p) >= 5:                                   # command n|sig|acc|key|value
            err = apply(p[3], "|".join(p[4:]))
            UDP.sendto(("IE1A|%s|%s" % (p[0], "1" if err is None else "0|" + err)).encode(), addr)
        elif len(p) in (2, 3):                            # lease n|sig[|acc]
            S["lease"] = (addr, time.time() + 10)
            UDP.sendto(frame().encode(), addr)


def beacon_loop():
    h, _, port = A.app.rpartition(":")
    while True:
        try:
            UDP.sendto(beacon().encode(), (h, int(port)))
        except OSError as e:
            log("beacon not sent: %s" % e)
        time.sleep(3)


# ---- cloud link through the broker stand-in (MQTT 3.1.1 over TLS) ----
def _mq_pkt(h, body):
    n, lb = len(body), bytearray()
    while True:
        b = n % 128; n //= 128
        lb.append(b | (0x80 if n else 0))
        if not n:
            break
    return bytes([h]) + bytes(lb) + body


def _mqtt_str(b):
    return struct.pack(">H", len(b)) + b


def mq_pub(topic, payload):
    s = S["mq"]
    if s:
        try:
            s.sendall(_mq_pkt(0x30, _mqtt_str(topic.encode()) + payload.encode()))
        except OSError:
            S["mq"] = None


def mq_run():
    if not A.broker or S["mq"]:
        return
    h, _, port = A.broker.rpartition(":")
    ctx = ssl.create_default_context()
    ctx.check_hostname, ctx.verify_mode = False, ssl.CERT_NONE
    ctx.set_alpn_protocols(["mqtt"])
    try:
        s = ctx.wrap_socket(socket.create_connection((h, int(port)), 5), server_hostname="live-broker.iot.example")
        s.sendall(_mq_pkt(0x10, _mqtt_str(b"MQTT") + b"\x04\x02\x00\x78" + _mqtt_str(("dev-" + A.id).encode())))
        s.recv(4)
        s.sendall(_mq_pkt(0x82, b"\x00\x01" + _mqtt_str(("ie/c/" + A.id).encode()) + b"\x00"))
        s.settimeout(None)
        S["mq"] = s
        log("cloud link up through %s" % A.broker)
        if S["cloud"].get("home"):
            mq_pub("ie/b/%s" % A.id, json.dumps({"home": S["cloud"]["home"]}))
        f = s.makefile("rb")
        while True:
            hd = f.read(1)
            if not hd:
                break
            n, mult = 0, 1
            while True:
                b = f.read(1)[0]; n += (b & 0x7F) * mult; mult *= 128
                if not b & 0x80:
                    break
            body = f.read(n)
            if hd[0] >> 4 == 3:
                tl = struct.unpack(">H", body[:2])[0]
                off = 2 + tl + (2 if (hd[0] >> 1) & 3 else 0)
                try:
                    o = json.loads(body[off:])
                except ValueError:
                    continue
                if "path" in o:
                    log("cloud relay %s -> %s" % (o["path"][:60], handle_get(o["path"])[0]))
                elif "k" in o:
                    apply(str(o["k"]), str(o.get("v", "")))
    except OSError as e:
        log("cloud link down: %s" % e)
    S["mq"] = None


STARTED = time.time()


def main():
    global A, UDP
    ap = argparse.ArgumentParser()
    ap.add_argument("--ip", default="127.0.0.10")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--udp", type=int, default=49222)
    ap.add_argument("--id", default=None)
    ap.add_argument("--name", default="ie simulator")
    ap.add_argument("--kind", default="dimmer", choices=sorted(CAPS))
    ap.add_argument("--model", default="IE-SIM")
    ap.add_argument("--fw", default="1.0.0")
    ap.add_argument("--app", default="127.0.0.1:49222", help="where beacons go (the app's UDP listener)")
    ap.add_argument("--broker", default="", help="host:port of the broker stand-in for the cloud link")
    ap.add_argument("--prov", default="", help="JSON file from the Espressif stand-in: id, name, kind, model, fw")
    ap.add_argument("--strips", type=int, default=0, help="a dimmer that also drives this many LED strips")
    ap.add_argument("--wait-file", default="", help="stay off the LAN until this file exists (joined Wi-Fi)")
    A = ap.parse_args()
    while A.wait_file and not os.path.exists(A.wait_file):
        time.sleep(0.1)
    if A.prov:
        for k, v in json.load(open(A.prov)).items():
            if k in ("id", "name", "kind", "model", "fw") and v:
                setattr(A, k, str(v))
    A.id = A.id or "ie-sim-%s" % A.ip.split(".")[-1]
    S["px"] = [dict(STRIP) for _ in range(A.strips)] if A.kind == "dimmer" else []
    UDP = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    UDP.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    UDP.bind((A.ip, A.udp))
    srv = ThreadingHTTPServer((A.ip, A.port), Http)
    srv.daemon_threads = True
    for f in (udp_loop, beacon_loop):
        threading.Thread(target=f, daemon=True).start()
    log("%s %s (%s) on http://%s:%d, udp %d, beacons to %s" % (A.kind, A.id, A.name, A.ip, A.port, A.udp, A.app))
    srv.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
