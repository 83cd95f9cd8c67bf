"""Stand-in for the ie sign-in service (BuildConfig.IE_API, core/Auth.kt): not the real service.

Accounts live in memory. Every call is POST /<action> with JSON (see Auth.kt's KDoc); a refusal is
{"type", "message"} with HTTP 400. Sign-up and password-reset codes are printed to the log and
appended to <run dir>/codes.log as "<signup|reset> <email> <code>" (the latest code alone is in
<run dir>/last-code.txt), so a test can read them. Google ID tokens are accepted when signed by
the Google stand-in provider (stubs/lib/androidx/credentials/playservices/).
"""
import hashlib, os, random, re, threading, time
from common import GOOGLE_SECRET, JsonHandler, log, make_token, read_token

TAG = "signin"
ACCESS_TTL = int(os.environ.get("IE_STUB_ACCESS_TTL", "3600"))
CODE_DIR = "."
L = threading.Lock()
accounts = {}     # email -> account
revoked = set()   # refresh tokens ended by signOut


def exists(sub):
    return any(a["sub"] == sub for a in accounts.values())


def delete_user(sub):
    with L:
        for e in [e for e, a in accounts.items() if a["sub"] == sub]:
            accounts.pop(e)
            log(TAG, "account %s (%s) deleted" % (e, sub))


def _pw(p):
    return hashlib.sha256(("ie-stand-in:" + p).encode()).hexdigest()


def _code(kind, email):
    c = "%06d" % random.randrange(1000000)
    log(TAG, "%s code for %s: %s" % (kind, email, c))
    try:
        with open(os.path.join(CODE_DIR, "codes.log"), "a") as f:
            f.write("%s %s %s\n" % (kind, email, c))
        with open(os.path.join(CODE_DIR, "last-code.txt"), "w") as f:
            f.write(c + "\n")
    except OSError as e:
        log(TAG, "code file not written: %s" % e)
    return c


class AuthError(Exception):
    def __init__(self, type_, message):
        super().__init__(message)
        self.type = type_


def _session(a):
    claims = {"sub": a["sub"], "email": a["email"], "name": a["name"]}
    return {"access": make_token(claims, "access", ACCESS_TTL), "refresh": make_token(claims, "refresh", 30 * 86400),
            "expiresIn": ACCESS_TTL, "sub": a["sub"], "email": a["email"], "name": a["name"], "google": a["google"]}


def _account(email, must=True):
    a = accounts.get(email)
    if a is None and must:
        raise AuthError("UserNotFoundException", "User does not exist.")
    return a


def _check_pw(p):
    if len(p or "") < 8:
        raise AuthError("InvalidPasswordException", "Password did not conform with policy: Password not long enough")


def _check_code(a, field, code):
    want, at = a.get(field) or (None, 0)
    if want is None:
        raise AuthError("ExpiredCodeException", "Invalid code provided, please request a code again.")
    if time.time() - at > 86400:
        raise AuthError("ExpiredCodeException", "Invalid code provided, please request a code again.")
    if code != want:
        a["codeMisses"] = a.get("codeMisses", 0) + 1
        if a["codeMisses"] > 5:
            raise AuthError("LimitExceededException", "Attempt limit exceeded, please try after some time.")
        raise AuthError("CodeMismatchException", "Invalid verification code provided, please try again.")
    a[field] = None
    a["codeMisses"] = 0


def act(action, b):
    email = str(b.get("email", "")).strip().lower()
    if action in ("signUp", "confirm", "resendCode", "signIn", "forgotPassword", "confirmNewPassword") \
            and not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email):
        raise AuthError("InvalidParameterException", "Invalid email address format.")
    if action == "signUp":
        a = _account(email, False)
        if a and a["confirmed"]:
            raise AuthError("UsernameExistsException", "An account with the given email already exists.")
        _check_pw(b.get("password"))
        if a is None:
            a = accounts[email] = {"sub": "u-" + hashlib.sha256(email.encode()).hexdigest()[:16], "email": email,
                                   "name": email.split("@")[0], "google": False, "confirmed": False}
        a["pw"], a["signup"] = _pw(b["password"]), (_code("signup", email), time.time())
        return {"confirmed": False}
    if action == "confirm":
        a = _account(email)
        if a["confirmed"]:
            raise AuthError("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED")
        _check_code(a, "signup", str(b.get("code", "")).strip())
        a["confirmed"] = True
        return {}
    if action == "resendCode":
        a = _account(email)
        if a["confirmed"]:
            raise AuthError("InvalidParameterException", "User is already confirmed.")
        a["signup"] = (_code("signup", email), time.time())
        return {}
    if action == "signIn":
        a = _account(email)
        if a.get("misses", 0) >= 5 and time.time() - a.get("missAt", 0) < 60:
            raise AuthError("NotAuthorizedException", "Password attempts exceeded")
        if a.get("pw") != _pw(str(b.get("password", ""))):
            a["misses"], a["missAt"] = a.get("misses", 0) + 1, time.time()
            raise AuthError("NotAuthorizedException", "Incorrect username or password.")
        a["misses"] = 0
        if not a["confirmed"]:
            raise AuthError("UserNotConfirmedException", "User is not confirmed.")
        return _session(a)
    if action == "signInGoogle":
        g = read_token(b.get("idToken"), "google", GOOGLE_SECRET)
        if not g or not g.get("email"):
            raise AuthError("Google", "the Google ID token was not accepted")
        e = g["email"].strip().lower()
        a = accounts.get(e)
        if a is None:
            a = accounts[e] = {"sub": "u-" + hashlib.sha256(e.encode()).hexdigest()[:16], "email": e,
                               "name": g.get("name") or e.split("@")[0], "confirmed": True}
        a["google"], a["confirmed"] = True, True
        return _session(a)
    if action == "refresh":
        r = b.get("refresh")
        c = read_token(r, "refresh")
        if not c or r in revoked:
            raise AuthError("NotAuthorizedException", "Invalid Refresh Token")
        if not exists(c["sub"]):
            raise AuthError("UserNotFoundException", "User does not exist.")
        return {"access": make_token({k: c[k] for k in ("sub", "email", "name")}, "access", ACCESS_TTL),
                "expiresIn": ACCESS_TTL}
    if action == "forgotPassword":
        a = _account(email)
        a["reset"] = (_code("reset", email), time.time())
        return {}
    if action == "confirmNewPassword":
        a = _account(email)
        _check_pw(b.get("password"))
        _check_code(a, "reset", str(b.get("code", "")).strip())
        a["pw"], a["confirmed"], a["misses"] = _pw(b["password"]), True, 0
        return {}
    if action == "signOut":
        revoked.add(b.get("refresh"))
        return {}
    raise AuthError("InvalidParameterException", "Unknown action " + action)


class Handler(JsonHandler):
    tag = TAG

    def route(self, m, path, q, b):
        if m != "POST":
            return 405, {"type": "InvalidParameterException", "message": "POST only"}
        action = path.strip("/")
        try:
            with L:
                out = act(action, b)
            log(TAG, "%s %s: ok" % (action, b.get("email", "")))
            return 200, out
        except AuthError as e:
            log(TAG, "%s %s: %s %s" % (action, b.get("email", ""), e.type, e))
            return 400, {"type": e.type, "message": str(e)}
