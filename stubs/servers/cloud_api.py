"""Stand-in for the ie cloud HTTP JSON API (https://cloud-api.example, core/CloudApi.kt): not the real cloud.

Everything is kept in memory for the life of the process. The Authorization header must hold an
access token issued by the sign-in stand-in (signin.py) for an account that still exists.
Notices go out through the broker stand-in on ie/h/<home>/n and ie/u/<uid>/n. Devices that a
device stand-in links to the cloud get commands on the stand-in topic ie/c/<dev> and report
their home on ie/b/<dev>.
"""
import base64, json, re, threading, time
import broker, signin
from common import JsonHandler, log, read_token

TAG = "cloud"
MAX_HOMES = 20
L = threading.RLock()
homes = {}        # id -> home doc (the fields the app reads: owner, members, roles, names, v, rev, blob, k, ...)
keys = {}         # home -> {uid | "_revoke": {...}}
invites = {}      # code -> invite row
shares = {}       # code -> share row
autos = {}        # home -> [automation]
voice = {}        # home -> {"on", "ids", "keys", "list"}
presence = {}     # home -> {uid: "arrive"|"leave"}
states = {}       # device id -> last state text a linked device stand-in published


def note(topic, **n):
    broker.publish(topic, json.dumps(n))


def people(h):
    d = homes[h]
    return [d["owner"]] + list(d["members"])


def role_of(h, uid):
    d = homes.get(h)
    if not d:
        return None
    if d["owner"] == uid:
        return "owner"
    if uid in d["members"]:
        return d["roles"].get(uid, "member")
    return None


def manages(h, uid):
    return role_of(h, uid) in ("owner", "admin")


def home_note(h, **n):
    note("ie/h/%s/n" % h, **n)


def on_device_message(topic, payload):
    """Messages that linked device stand-ins publish: ie/b/<dev> {"home"} binds, ie/s/<dev> is state."""
    p = topic.split("/")
    if len(p) != 3:
        return
    dev = p[2]
    if p[1] == "b":
        try:
            h = json.loads(payload).get("home")
        except Exception:
            return
        with L:
            d = homes.get(h)
            if d and dev in d["devs"] and dev not in d["bound"]:
                d["bound"].append(dev)
                log(TAG, "device %s bound to home %s" % (dev, h))
                home_note(h, devs=1)
    elif p[1] == "s":
        states[dev] = payload.decode("utf-8", "replace") if isinstance(payload, bytes) else payload


class Handler(JsonHandler):
    tag = TAG

    def route(self, m, path, q, b):
        tok = read_token(self.headers.get("Authorization"), "access")
        if not tok or not signin.exists(tok.get("sub")):
            return 401, {"error": "not signed in"}
        uid, me = tok["sub"], tok
        p = [x for x in path.split("/") if x]
        with L:
            if p == ["me"] and m == "GET":
                return self.me(uid)
            if p == ["account"] and m == "DELETE":
                return self.delete_account(uid)
            if p == ["homes"] and m == "POST":
                return self.create(uid, b)
            if p == ["join"] and m == "POST":
                return self.join(uid, b)
            if p and p[0] == "invites":
                return self.invite(uid, m, p[1:], b)
            if p and p[0] == "shares":
                return self.share(uid, m, p[1:], b)
            if len(p) == 3 and p[0] == "devices" and p[2] == "cert" and m == "POST":
                return self.cert(uid, p[1], b)
            if len(p) >= 2 and p[0] == "homes":
                return self.home(uid, m, p[1], p[2:], q, b)
        return 404, {"error": "no such path"}

    # ---- account -------------------------------------------------------------------------
    def me(self, uid):
        mine = [h for h, d in homes.items() if d["owner"] == uid or uid in d["members"]]
        mine.sort(key=lambda h: homes[h]["created"])
        pres = [h for h in mine for a in autos.get(h, [])
                if a.get("on", True) and (a.get("when") or {}).get("t") == "home" and (a.get("when") or {}).get("u") == uid]
        return 200, {"uid": uid, "homes": mine, "max": MAX_HOMES, "pres": sorted(set(pres)),
                     "list": [{"id": h, "label": homes[h].get("label", ""), "owner": homes[h]["owner"] == uid,
                               "role": role_of(h, uid)} for h in mine]}

    def delete_account(self, uid):
        for h in [h for h, d in homes.items() if d["owner"] == uid]:
            self.drop_home(h)
        for h, d in homes.items():
            if uid in d["members"]:
                d["members"].remove(uid); d["roles"].pop(uid, None); home_note(h, people=1)
        for c in [c for c, s in shares.items() if s["by"] == uid or s.get("to") == uid]:
            shares.pop(c)
        signin.delete_user(uid)
        return 200, {"ok": True}

    # ---- homes ---------------------------------------------------------------------------
    def create(self, uid, b):
        h = b.get("id") or ""
        if not re.match(r"^[A-Za-z0-9_-]{4,64}$", h):
            return 400, {"error": "bad id"}
        if h in homes:
            return 409, {"error": "that id is taken"}
        owned = [x for x, d in homes.items() if d["owner"] == uid]
        if owned and not b.get("another") and not b.get("fresh"):
            return 409, {"error": "this account already has a home"}
        if len(owned) >= MAX_HOMES:
            return 409, {"error": "this account is full"}
        homes[h] = {"id": h, "owner": uid, "members": [], "roles": {}, "names": {}, "v": b.get("v", 1),
                    "rev": b.get("rev", 1), "blob": b.get("blob"), "k": b.get("k"), "rec": b.get("rec", {}),
                    "by": b.get("by"), "phones": b.get("phones", {}), "apps": b.get("apps", {}),
                    "devs": [], "bound": [], "label": "", "created": time.time()}
        log(TAG, "home %s made by %s" % (h, uid))
        return 200, {"ok": True, "id": h, "rev": homes[h]["rev"]}

    def drop_home(self, h):
        d = homes.pop(h, None)
        if not d:
            return
        for u in d["members"]:
            note("ie/u/%s/n" % u, deleted=h)
        home_note(h, deleted=1)
        for t in (keys, autos, voice, presence):
            t.pop(h, None)
        for c in [c for c, i in invites.items() if i["h"] == h]:
            invites.pop(c)

    def doc(self, h):
        d = homes[h]
        return {k: v for k, v in d.items() if k != "created"}

    def home(self, uid, m, h, rest, q, b):
        d = homes.get(h)
        if d is None:
            return 404, {"error": "no such home"}
        role = role_of(h, uid)
        if role is None:
            return 403, {"error": "not in this home"}
        sub = rest[0] if rest else ""
        if not rest:
            if m == "GET":
                return 200, self.doc(h)
            if m == "DELETE":
                if role != "owner":
                    return 403, {"error": "only the owner deletes a home"}
                self.drop_home(h); return 200, {"ok": True}
            if m == "POST":
                return self.push(uid, d, b)
        if sub == "label" and m == "PUT":
            d["label"] = str(b.get("label", ""))[:64]; home_note(h, label=1); return 200, {"ok": True}
        if sub == "leave" and m == "POST":
            if role == "owner":
                return 409, {"error": "the owner cannot leave"}
            d["members"].remove(uid); d["roles"].pop(uid, None); home_note(h, people=1)
            return 200, {"ok": True}
        if sub == "devices" and m == "PUT":
            if role not in ("owner", "admin"):
                return 403, {"error": "only a manager lists devices"}
            d["devs"] = sorted(set(map(str, b.get("devs", []))))
            d["bound"] = [x for x in d["bound"] if x in d["devs"]]
            return 200, {"devs": d["devs"]}
        if sub == "states" and m == "GET":
            return 200, {"states": {x: states[x] for x in d["devs"] if x in states}}
        if sub == "automations":
            if m == "PUT":
                autos[h] = list(b.get("list", []))
            return 200, {"list": autos.get(h, [])}
        if sub == "voice":
            return self.voice(h, role, m, b)
        if sub == "keys":
            return self.keys(uid, h, role, m, rest[1:], b)
        if sub == "revoke" and m == "POST":
            rv = keys.setdefault(h, {}).setdefault("_revoke", {})
            for dev, accs in (b.get("add") or {}).items():
                rv[dev] = sorted(set(rv.get(dev, [])) | set(accs))
            for dev, accs in list((b.get("remove") or {}).items()) + list((b.get("done") or {}).items()):
                left = [a for a in rv.get(dev, []) if a not in accs]
                if left: rv[dev] = left
                else: rv.pop(dev, None)
            home_note(h, keys="_revoke"); return 200, {"ok": True}
        if sub == "handover" and m == "POST":
            to = b.get("to")
            if role != "owner":
                return 403, {"error": "only the owner hands the home over"}
            if d["roles"].get(to) != "admin":
                return 409, {"error": "make them an admin first"}
            d["members"].remove(to); d["roles"].pop(to, None)
            d["members"].append(uid); d["roles"][uid] = "admin"
            d["owner"] = to; d["xfer"] = {"from": uid, "at": int(time.time() * 1000)}
            kd = keys.setdefault(h, {})
            kd[to] = {"d": dict(b.get("keys") or {})}
            rv = kd.setdefault("_revoke", {})
            for dev, accs in (b.get("revoke") or {}).items():
                rv[dev] = sorted(set(rv.get(dev, [])) | set(accs))
            note("ie/u/%s/n" % to, owner=h); home_note(h, owner=to)
            return 200, {"ok": True}
        if sub == "handover-done" and m == "POST":
            d.pop("xfer", None); home_note(h, people=1); return 200, {"ok": True}
        if sub == "role" and m == "POST":
            who, r = b.get("uid"), b.get("role")
            if role != "owner":
                return 403, {"error": "only the owner changes roles"}
            if who not in d["members"] or r not in ("admin", "member"):
                return 400, {"error": "no such person or role"}
            d["roles"][who] = r
            note("ie/u/%s/n" % who, role=r, h=h); home_note(h, people=1)
            return 200, {"ok": True}
        if sub == "remove" and m == "POST":
            who = b.get("uid")
            if who not in d["members"]:
                return 404, {"error": "not in this home"}
            if role != "owner" and not (role == "admin" and d["roles"].get(who, "member") == "member"):
                return 403, {"error": "only the owner removes an admin"}
            d["members"].remove(who); d["roles"].pop(who, None)
            note("ie/u/%s/n" % who, removed=h); home_note(h, people=1)
            return 200, {"ok": True}
        if sub == "invites" and m == "GET":
            now = time.time() * 1000
            return 200, {"invites": [i for i in invites.values() if i["h"] == h and not i.get("used") and i["exp"] > now]}
        if sub == "shares" and m == "GET":
            return 200, {"shares": [s for s in shares.values() if s["h"] == h and (not q.get("dev") or s["dev"].get("id") == q["dev"])]}
        if len(rest) == 2 and sub == "relay" and m == "POST":
            n = broker.publish("ie/c/%s" % rest[1], json.dumps({"path": b.get("path", "")}))
            return 200, {"ok": True, "sent": n}
        if sub == "control" and m == "POST":
            v = voice.get(h) or {}
            if not v.get("on"):
                return 409, {"error": "Remote & Voice is off for this home"}
            res = {}
            for dev in b.get("devs", []):
                if dev not in v.get("ids", {}):
                    res[dev] = "no access"; continue
                n = broker.publish("ie/c/%s" % dev, json.dumps({"k": b.get("k"), "v": b.get("v")}), 1)
                res[dev] = "ok" if n else "offline"
            return 200, {"results": res}
        if sub == "presence" and m == "POST":
            presence.setdefault(h, {})[uid] = b.get("e")
            log(TAG, "presence %s %s: %s" % (h, uid, b.get("e")))
            return 200, {"ok": True}
        return 404, {"error": "no such path"}

    def push(self, uid, d, b):
        rev = int(b.get("rev", 0))
        if rev != d["rev"] + 1:
            return 409, {"error": "rev %d is not next after %d" % (rev, d["rev"])}
        d["rev"], d["blob"] = rev, b.get("blob", d["blob"])
        if b.get("k") and d["owner"] == uid:
            d["k"] = b["k"]
        d["by"] = b.get("by")
        d["phones"].update(b.get("phones") or {}); d["apps"].update(b.get("apps") or {})
        for x in b.get("phonesRemove") or []:
            d["phones"].pop(x, None); d["apps"].pop(x, None)
        if b.get("v"):
            d["v"] = b["v"]
        if b.get("name"):
            d["names"][uid] = b["name"]
        home_note(d["id"], rev=rev, by=b.get("by"))
        return 200, {"ok": True, "rev": rev}

    def voice(self, h, role, m, b):
        v = voice.setdefault(h, {"on": False, "ids": {}, "keys": {}, "list": None})
        if m == "GET":
            return 200, {"on": v["on"], "ids": v["ids"]}
        if role not in ("owner", "admin"):
            return 403, {"error": "only a manager turns this on or off"}
        if m == "PUT":
            for dev, a in (b.get("acc") or {}).items():
                v["ids"][dev] = a.get("a"); v["keys"][dev] = a.get("k")
            for dev in b.get("drop") or []:
                v["ids"].pop(dev, None); v["keys"].pop(dev, None)
            v["on"], v["list"] = True, b.get("list")
            return 200, {"on": True, "acc": sorted(v["ids"])}
        if m == "DELETE":
            voice.pop(h, None); return 200, {"ok": True}
        return 404, {"error": "no such path"}

    def keys(self, uid, h, role, m, rest, b):
        kd = keys.setdefault(h, {})
        if not rest:
            if m == "GET" and role in ("owner", "admin"):
                return 200, {"docs": kd}
            return 403, {"error": "only a manager reads the keys"}
        who = rest[0]
        if who != uid and role not in ("owner", "admin"):
            return 403, {"error": "not your keys"}
        if len(rest) == 1 and m == "GET":
            return (200, kd[who]) if who in kd else (404, {"error": "no keys"})
        if len(rest) == 1 and m == "PUT":
            kd[who] = {"d": dict(b.get("d") or {})}
        elif len(rest) == 1 and m == "DELETE":
            kd.pop(who, None)
        elif len(rest) == 2 and rest[1] == "merge" and m == "POST":
            d = kd.setdefault(who, {"d": {}})["d"]
            d.update(b.get("set") or {})
            for x in b.get("remove") or []:
                d.pop(x, None)
        else:
            return 404, {"error": "no such path"}
        home_note(h, keys=who)
        if who != uid:
            note("ie/u/%s/n" % who, keys=h)
        return 200, {"ok": True}

    # ---- invites, joining, shares --------------------------------------------------------
    def invite(self, uid, m, rest, b):
        if not rest and m == "POST":
            h = b.get("h")
            if not manages(h, uid):
                return 403, {"error": "only the owner or an admin invites"}
            if b.get("role") == "admin" and role_of(h, uid) != "owner":
                return 403, {"error": "only the owner invites an admin"}
            c = str(b.get("code", "")).upper()
            if not c or c in invites:
                return 409, {"error": "code taken"}
            invites[c] = {"code": c, "h": h, "role": b.get("role", "member"), "byName": b.get("byName", ""),
                          "home": b.get("home", ""), "exp": int(b.get("exp") or time.time() * 1000 + 86400000),
                          "used": None, "by": uid}
            return 200, {"ok": True, "code": c}
        if len(rest) == 1:
            i = invites.get(rest[0].upper())
            if i is None:
                return 404, {"error": "no such invite"}
            if m == "GET":
                return 200, {k: v for k, v in i.items() if k != "by"}
            if m == "DELETE":
                if not manages(i["h"], uid):
                    return 403, {"error": "not your invite"}
                invites.pop(i["code"]); return 200, {"ok": True}
        return 404, {"error": "no such path"}

    def join(self, uid, b):
        i = invites.get(str(b.get("code", "")).upper())
        if i is None:
            return 404, {"error": "no such invite"}
        if i.get("used"):
            return 409, {"error": "invite already used"}
        if i["exp"] < time.time() * 1000:
            return 410, {"error": "invite expired"}
        d = homes.get(i["h"])
        if d is None:
            return 404, {"error": "the home is gone"}
        if d["owner"] == uid or uid in d["members"]:
            return 409, {"error": "already in this home"}
        if len(d["members"]) >= 20:
            return 409, {"error": "home full"}
        if b.get("dropOwn"):
            for h in [h for h, x in homes.items() if x["owner"] == uid and not x["members"]]:
                self.drop_home(h)
        d["members"].append(uid); d["roles"][uid] = i["role"]
        d["names"][uid] = b.get("name") or ""
        i["used"] = uid
        home_note(d["id"], people=1)
        return 200, {"ok": True, "h": d["id"]}

    def share(self, uid, m, rest, b):
        if not rest:
            if m == "GET":
                return 200, {"shares": [s for s in shares.values() if s.get("to") == uid]}
            if m == "POST":
                h = b.get("h")
                if not manages(h, uid):
                    return 403, {"error": "only the owner or an admin shares"}
                c = str(b.get("code", "")).upper()
                if not c or c in shares:
                    return 409, {"error": "code taken"}
                shares[c] = {"code": c, "h": h, "by": uid, "byName": b.get("byName", ""), "dev": b.get("dev") or {},
                             "until": int(b.get("until") or 0), "acc": b.get("acc", ""), "key": b.get("key", ""),
                             "to": None, "toName": ""}
                return 200, {"ok": True, "code": c}
        s = shares.get(rest[0].upper())
        if s is None:
            return 404, {"error": "no such share"}
        mine = s["by"] == uid or manages(s["h"], uid)
        if len(rest) == 1 and m == "GET":
            if not mine and s.get("to") != uid:
                return 403, {"error": "not your share"}
            return 200, s
        if len(rest) == 1 and m == "DELETE":
            if not mine and s.get("to") != uid:
                return 403, {"error": "not your share"}
            shares.pop(s["code"])
            if s.get("to") and s["to"] != uid:
                note("ie/u/%s/n" % s["to"], unshared=s["code"])
            if s["by"] != uid:
                note("ie/u/%s/n" % s["by"], unshared=s["code"])
            return 200, {"ok": True}
        if len(rest) == 2 and rest[1] == "claim" and m == "POST":
            if s.get("to") and s["to"] != uid:
                return 409, {"error": "already taken"}
            if s["until"] and s["until"] < time.time() * 1000:
                return 410, {"error": "the share has ended"}
            s["to"], s["toName"] = uid, b.get("toName", "")
            note("ie/u/%s/n" % s["by"], claimed=s["code"])
            return 200, {"ok": True}
        return 404, {"error": "no such path"}

    def cert(self, uid, dev, b):
        if "BEGIN CERTIFICATE REQUEST" not in str(b.get("csr", "")):
            return 400, {"error": "no CSR"}
        if not any(dev in d["devs"] and manages(h, uid) for h, d in homes.items()):
            return 409, {"error": "this device is not listed in a home you manage"}
        body = base64.encodebytes(("ie stand-in certificate for " + dev).encode()).decode()
        return 200, {"cert": "-----BEGIN CERTIFICATE-----\n" + body + "-----END CERTIFICATE-----\n",
                     "host": "live-broker.iot.example", "thing": dev}
