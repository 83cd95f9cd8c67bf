#!/usr/bin/env python3
"""Runs the ie cloud stand-ins in one process (not the real cloud): the cloud API (cloud_api.py),
the sign-in service (signin.py), the live broker (broker.py) and the shop host (shop.py), each on its own loopback
address at port 443 with the run's self-signed certificate. They share memory, so the cloud
checks accounts in the sign-in stand-in and publishes its notices through the broker.

  python3 cloud.py --dir target/stubs --cert C --key K [--cloud 127.0.0.2] [--signin 127.0.0.3] [--broker 127.0.0.4] [--shop 127.0.0.5]
"""
import argparse, os, signal, sys, threading, time
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import broker, cloud_api, shop, signin
from common import JsonHandler, log, serve_https, tls_context


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--dir", default="target/stubs")
    ap.add_argument("--cert", required=True)
    ap.add_argument("--key", required=True)
    ap.add_argument("--cloud", default="127.0.0.2")
    ap.add_argument("--signin", default="127.0.0.3")
    ap.add_argument("--broker", default="127.0.0.4")
    ap.add_argument("--shop", default="127.0.0.5")
    ap.add_argument("--port", type=int, default=443)
    a = ap.parse_args()
    signin.CODE_DIR = a.dir
    broker.hooks.append(cloud_api.on_device_message)
    ctx = tls_context(a.cert, a.key)
    serve_https(cloud_api.Handler, a.cloud, a.port, ctx, "cloud")
    serve_https(signin.Handler, a.signin, a.port, ctx, "signin")
    serve_https(shop.Handler, a.shop, a.port, ctx, "shop")
    broker.start(a.broker, a.port, tls_context(a.cert, a.key, ["mqtt"]))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    while True:
        time.sleep(3600)


if __name__ == "__main__":
    main()
